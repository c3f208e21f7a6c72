package io.dorvavo.android.web

import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import io.dorvavo.desktop.model.AccountKind
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The account pages on the phone: cookies in WebView's store, the page shown in a WebView. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewAccountBrowserTest.DomainCookies::class])
@OptIn(ExperimentalCoroutinesApi::class)
class WebViewAccountBrowserTest {
    @Before
    fun mainOnTheTestThread() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun resetMain() = Dispatchers.resetMain()

    @Test
    fun writesTheGivenCookiesAndReadsTheAccountsBack() = runTest {
        val browser = WebViewAccountBrowser()
        browser.open(AccountKind.Yandex, "https://passport.yandex.ru/auth", mapOf("Session_id" to "s1", "yandexuid" to "42")) {}
        assertEquals(mapOf("Session_id" to "s1", "yandexuid" to "42"), browser.cookies(AccountKind.Yandex))
        assertEquals(emptyMap<String, String>(), browser.cookies(AccountKind.Mailru))

        // The page goes into the WebView that shows it, and later addresses follow.
        val web = WebView(ApplicationProvider.getApplicationContext())
        (browser.page.value as WebPage).attach(web)
        assertEquals("https://passport.yandex.ru/auth", shadowOf(web).lastLoadedUrl)
        browser.load("https://passport.yandex.ru/profile")
        assertEquals("https://passport.yandex.ru/profile", shadowOf(web).lastLoadedUrl)
        assertFalse(browser.closed)

        browser.close()
        assertTrue(browser.closed)
        assertEquals(emptyMap<String, String>(), browser.cookies(AccountKind.Yandex))
    }

    /**
     * WebView's cookie store as the account pages use it: Robolectric's store sends a cookie set on yandex.ru to
     * yandex.ru only, WebView's sends one written with `Domain=.yandex.ru` to passport.yandex.ru too.
     */
    class DomainCookieManager : RoboCookieManager() {
        private val domains = mutableSetOf<String>()

        override fun setCookie(url: String, value: String, callback: ValueCallback<Boolean>?) {
            Regex("(?i);\\s*Domain=\\.?([^;]+)").find(value)?.let { domains += it.groupValues[1].trim() }
            super.setCookie(url, value, callback)
        }

        override fun removeAllCookies(callback: ValueCallback<Boolean>?) {
            domains.clear()
            super.removeAllCookies(callback)
        }

        override fun getCookie(url: String): String? {
            val host = URL(url).host
            val domain = domains.firstOrNull { host == it || host.endsWith(".$it") } ?: return super.getCookie(url)
            return super.getCookie("https://$domain/")
        }
    }

    @Implements(CookieManager::class)
    class DomainCookies {
        companion object {
            private val manager = DomainCookieManager()

            @JvmStatic
            @Implementation
            fun getInstance(): CookieManager = manager
        }
    }
}
