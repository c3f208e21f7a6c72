/*
 * Maps each navigation destination to its NavEntry through destEntry, attaching ListDetail
 * metadata for destinations that belong to the Servers or Settings sections. The two list roots
 * take the navigator's current section stack top as an argument. Any destination not matched here
 * falls through to placeholderEntry.
 */
package io.dorvavo.app.shell

import androidx.navigation3.runtime.NavEntry
import io.dorvavo.app.account.AccountScreen
import io.dorvavo.app.account.SignInScreen
import io.dorvavo.app.add.AddKeyScreen
import io.dorvavo.app.add.GiveScreen
import io.dorvavo.app.add.ShareRoot
import io.dorvavo.app.home.HomeRoot
import io.dorvavo.app.nav.AppNavigator
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.nav.ListDetail
import io.dorvavo.app.nav.Section
import io.dorvavo.app.nav.destEntry
import io.dorvavo.app.profiles.ProfileEditScreen
import io.dorvavo.app.profiles.ProfileScreen
import io.dorvavo.app.servers.AddServerScreen
import io.dorvavo.app.servers.HostingScreen
import io.dorvavo.app.servers.NewHostingScreen
import io.dorvavo.app.servers.NodeScreen
import io.dorvavo.app.servers.NewNodeScreen
import io.dorvavo.app.servers.ServerScreen
import io.dorvavo.app.servers.ServersRoot
import io.dorvavo.app.servers.ThisDeviceScreen
import io.dorvavo.app.settings.JournalScreen
import io.dorvavo.app.settings.SettingsPageScreen
import io.dorvavo.app.settings.SettingsRoot
import io.dorvavo.app.settings.ScriptsScreen

/**
 * The NavEntry for [dest]; destinations without a screen of their own
 * get a placeholder entry.
 */
internal fun appEntry(dest: Dest, navigator: AppNavigator): NavEntry<Dest> = when (dest) {
    // Object destinations are matched by equality, while `is` branches match classes whose
    // instances carry arguments and are passed whole to their screens.
    Dest.Home -> destEntry(dest) { HomeRoot() }

    is Dest.Profile -> destEntry(dest) { ProfileScreen(dest) }
    is Dest.ProfileEdit -> destEntry(dest) { ProfileEditScreen(dest) }
    Dest.AddKey -> destEntry(dest) { AddKeyScreen() }
    // Scan shows the same screen as AddKey, differing only by the true argument.
    Dest.Scan -> destEntry(dest) { AddKeyScreen(true) }
    Dest.Share -> destEntry(dest) { ShareRoot() }
    is Dest.Give -> destEntry(dest) { GiveScreen(dest) }

    // Tagged as the Servers list pane; Server, Node, Hosting and ThisDevice are tagged as details
    // of the same section.
    Dest.Servers -> destEntry(dest, ListDetail.list(Section.Servers)) {
        // last() is the top of the Servers stack and throws if that stack is empty, so the section
        // stack must hold at least one entry whenever this renders.
        ServersRoot(navigator.stack(Section.Servers).last())
    }
    // No ListDetail value is passed here, unlike the Server detail destinations; NewNode and
    // NewHosting follow the same pattern.
    Dest.AddServer -> destEntry(dest) { AddServerScreen() }
    is Dest.Server -> destEntry(dest, ListDetail.detail(Section.Servers)) { ServerScreen(dest) }
    is Dest.Node -> destEntry(dest, ListDetail.detail(Section.Servers)) { NodeScreen(dest) }
    is Dest.NewNode -> destEntry(dest) { NewNodeScreen(dest) }
    Dest.NewHosting -> destEntry(dest) { NewHostingScreen() }
    is Dest.Hosting -> destEntry(dest, ListDetail.detail(Section.Servers)) { HostingScreen(dest) }
    Dest.ThisDevice -> destEntry(dest, ListDetail.detail(Section.Servers)) { ThisDeviceScreen() }

    Dest.Auth -> destEntry(dest) { SignInScreen() }
    // Account is a Settings detail, while the Auth sign-in entry above carries no section tag.
    Dest.Account -> destEntry(dest, ListDetail.detail(Section.Settings)) { AccountScreen() }

    Dest.Settings -> destEntry(dest, ListDetail.list(Section.Settings)) {
        // Same pattern as Servers: the top of the Settings stack goes to the root, under the same
        // non-empty precondition.
        SettingsRoot(navigator.stack(Section.Settings).last())
    }
    is Dest.SettingsPage -> destEntry(dest, ListDetail.detail(Section.Settings)) {
        SettingsPageScreen(dest)
    }
    Dest.Logs -> destEntry(dest, ListDetail.detail(Section.Settings)) { JournalScreen() }
    // Scripts sits in the settings package but gets no Settings detail tag.
    Dest.Scripts -> destEntry(dest) { ScriptsScreen() }
    else -> placeholderEntry(dest, navigator)
}
