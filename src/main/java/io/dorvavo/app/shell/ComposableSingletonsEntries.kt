package io.dorvavo.app.shell

import androidx.compose.runtime.Composable
import io.dorvavo.app.account.AccountScreen
import io.dorvavo.app.account.SignInScreen
import io.dorvavo.app.add.AddKeyScreen
import io.dorvavo.app.add.ShareRoot
import io.dorvavo.app.home.HomeRoot
import io.dorvavo.app.servers.AddServerScreen
import io.dorvavo.app.servers.NewHostingScreen
import io.dorvavo.app.servers.ThisDeviceScreen
import io.dorvavo.app.settings.JournalScreen
import io.dorvavo.app.settings.ScriptsScreen

/** Shared screen contents for the navigation entries. */
object `ComposableSingletons$EntriesKt` {
  /**
   * Each entry is a fixed composable value, so every reference reuses one instance rather than
   * building a new lambda.
   */
  internal val `lambda$-1688404923`: @Composable () -> Unit = {
    HomeRoot()
  }

  /**
   * Default call of AddKeyScreen, with no arguments passed.
   */
  internal val `lambda$-1925427028`: @Composable () -> Unit = {
    AddKeyScreen()
  }

  /**
   * Same screen as the entry above but called with true, so the two entries must stay distinct.
   */
  internal val `lambda$-275290229`: @Composable () -> Unit = {
    AddKeyScreen(true)
  }

  internal val `lambda$1374846570`: @Composable () -> Unit = {
    ShareRoot()
  }

  internal val `lambda$2030289671`: @Composable () -> Unit = {
    AddServerScreen()
  }

  internal val `lambda$-443360408`: @Composable () -> Unit = {
    NewHostingScreen()
  }

  internal val `lambda$-1438054106`: @Composable () -> Unit = {
    ThisDeviceScreen()
  }

  /**
   * Signed-out content; the account entry below is the signed-in counterpart.
   */
  internal val `lambda$212082693`: @Composable () -> Unit = {
    SignInScreen()
  }

  internal val `lambda$1862219492`: @Composable () -> Unit = {
    AccountScreen()
  }

  internal val `lambda$-1777304703`: @Composable () -> Unit = {
    JournalScreen()
  }

  internal val `lambda$165966507`: @Composable () -> Unit = {
    ScriptsScreen()
  }
}
