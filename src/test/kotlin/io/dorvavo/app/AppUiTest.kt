package io.dorvavo.app

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.dorvavo.app.nav.Section
import io.dorvavo.app.platform.Shortcuts
import io.dorvavo.app.shell.AddChoice
import io.dorvavo.app.shell.DorvaVoApp
import io.dorvavo.desktop.DesktopPlatform
import io.dorvavo.desktop.DesktopScrollbars
import io.dorvavo.desktop.service.AppContainer
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Rule
import org.junit.Test

/** The whole app on a real container over a temporary data folder. */
class AppUiTest {
    @get:Rule
    val rule = createComposeRule()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun sectionsOpenAndAddMenuListsItsChoices() {
        System.setProperty("dorvavo.data", Files.createTempDirectory("dorvavo-ui").toString())
        val container = AppContainer(DesktopPlatform, scope)
        // No release-feed check from a test.
        container.settings.update { it.copy(autoUpdate = false) }
        rule.setContent { DorvaVoApp(container, DesktopScrollbars, Shortcuts()) }

        rule.onNodeWithText("Профилей пока нет", substring = true).assertExists()
        // Each section's name stands only in the rail when it is clicked, so Home comes last.
        val shown = mapOf(
            Section.Servers to "Добавить сервер",
            Section.Share to "Пока нечем делиться",
            Section.Settings to "О программе",
            Section.Home to "Профилей пока нет",
        )
        for ((section, text) in shown) {
            rule.onNodeWithText(section.title).performClick()
            rule.onNodeWithText(text, substring = true).assertExists()
        }

        rule.onNodeWithContentDescription("Добавить").performClick()
        rule.onNodeWithText(AddChoice.Key.title).assertExists()
        rule.onNodeWithText(AddChoice.Server.title).assertExists()
        // The desktop has no camera, so scanning is not offered.
        rule.onNodeWithText(AddChoice.Scan.title).assertDoesNotExist()
    }
}
