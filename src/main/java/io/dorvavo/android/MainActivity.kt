package io.dorvavo.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import io.dorvavo.android.web.WebViewBrowserViews
import io.dorvavo.app.platform.NoScrollbars
import io.dorvavo.app.platform.Shortcuts
import io.dorvavo.app.shell.DorvaVoApp
import io.dorvavo.desktop.service.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The Android start: builds the container over the app's files folder and shows [DorvaVoApp] in touch mode. */
class MainActivity : ComponentActivity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before AppContainer is built, so anything that reads dorvavo.data while it is being
        // built sees filesDir.
        System.setProperty("dorvavo.data", filesDir.path)
        // The application context keeps the platform from holding this activity after it is
        // destroyed.
        val container = AppContainer(AndroidPlatform(applicationContext), scope)
        container.start()
        setContent {
            DorvaVoApp(container, NoScrollbars, Shortcuts(), WebViewBrowserViews)
        }
    }

    override fun onDestroy() {
        // Cancels every coroutine launched in the container's scope. A recreated activity builds a
        // new container in onCreate.
        scope.cancel()
        super.onDestroy()
    }
}
