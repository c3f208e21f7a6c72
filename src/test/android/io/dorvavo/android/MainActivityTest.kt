package io.dorvavo.android

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.dorvavo.app.nav.Section
import io.dorvavo.desktop.service.SettingsRepository
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as the launcher starts it: MainActivity over the app's files folder. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun start(): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // No release-feed check from a test.
        SettingsRepository(context.filesDir).update { it.copy(autoUpdate = false) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun startsOnHome() {
        start().use {
            compose.onNodeWithText("Профилей пока нет", substring = true).assertExists()
        }
    }

    @Test
    fun backFromASectionReturnsHomeAndThenLeaves() {
        start().use { scenario ->
            // The phone's bar names the sections it does not show in their descriptions.
            compose.onNodeWithContentDescription(Section.Settings.title).performClick()
            compose.onNodeWithText("О программе", substring = true).assertExists()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Профилей пока нет", substring = true).assertExists()
            scenario.onActivity { assertFalse(it.isFinishing) }
            // At Home's root back is Android's own: the activity closes.
            scenario.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
                assertTrue(it.isFinishing)
            }
        }
    }
}
