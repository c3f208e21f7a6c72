package io.dorvavo.desktop

import io.dorvavo.desktop.model.KnownServer
import io.dorvavo.desktop.model.NodeDocuments
import io.dorvavo.desktop.model.NodeMode
import io.dorvavo.desktop.model.NodeServers
import io.dorvavo.desktop.model.NodeTransports
import io.dorvavo.desktop.model.PhpHostingException
import io.dorvavo.desktop.model.PhpHosts
import io.dorvavo.desktop.model.PhpMessages
import io.dorvavo.desktop.model.PhpNodeState
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.model.YandexTelemost
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ServersAndHostingTest {

    @Test
    fun `site addresses get a scheme and lose what the node does not call`() {
        // Surrounding spaces and a trailing slash are dropped, and a bare host gets https.
        assertEquals("https://site.example", PhpHosts.siteUrl("  site.example/ "))
        // The scheme is lowercased and query, fragment and trailing slash are dropped; an explicit
        // http and the port are kept.
        assertEquals("http://127.0.0.1:8080/node", PhpHosts.siteUrl("HTTP://127.0.0.1:8080/node/?a=1#x"))
        // A non-Latin host comes back exactly as typed.
        assertEquals("https://ваш-сайт.рф", PhpHosts.siteUrl("https://ваш-сайт.рф"))
        assertNull(PhpHosts.siteUrl("ftp://site.example"))
        assertNull(PhpHosts.siteUrl("localhostonly"))
        assertNull(PhpHosts.siteUrl("my site.example"))
        assertNull(PhpHosts.siteUrl(""))
    }

    @Test
    fun `ftp logins are normalised, checked and matched to presets`() {
        // Scheme, user part and path are stripped and the host is lowercased; a blank entry gives
        // null.
        assertEquals("ftpupload.net", PhpHosts.ftpHost(" FTP://user@FtpUpload.net/htdocs "))
        assertNull(PhpHosts.ftpHost("  "))
        // An empty port produces no problem.
        assertEquals(emptyList(), PhpHosts.ftpProblems("ftp.example", "", "u", "p"))
        // Problems come in field order: host, port, login, password. 70000 is over 65535.
        assertEquals(
            listOf("Укажите адрес FTP-сервера", "Порт FTP — число от 1 до 65535", "Укажите логин FTP", "Укажите пароль FTP"),
            PhpHosts.ftpProblems(" ", "70000", " ", ""),
        )
        // A non-numeric port gives exactly one problem, for the port.
        assertEquals(1, PhpHosts.ftpProblems("ftp.example", "abc", "u", "p").size)
        assertTrue(PhpHosts.presetFor("ftpupload.net")!!.note.contains("htdocs"))
        // A preset also matches a subdomain and ignores a scheme, but a host that only ends in the
        // same letters does not match.
        assertTrue(PhpHosts.presetFor("ftp://eu.ftpupload.net") != null)
        assertNull(PhpHosts.presetFor("notftpupload.net"))
    }

    @Test
    fun `tokens are required only for an existing node and are masked on screen`() {
        assertEquals("Укажите ключ доступа ноды", PhpHosts.tokenProblem(""))
        // An empty chosen token is accepted, but a token for an existing node is required.
        assertNull(PhpHosts.chosenTokenProblem(""))
        assertEquals("Ключ доступа — не короче 16 знаков", PhpHosts.chosenTokenProblem("abc"))
        // Five times "ключ" is 20 characters, so the length passes and only the alphabet rule
        // fails.
        assertEquals("В ключе доступа — только латинские буквы, цифры, «-» и «_»", PhpHosts.tokenProblem("ключ".repeat(5)))
        assertNull(PhpHosts.tokenProblem("A1_b2-C3d4E5f6G7h8"))
        // 16 characters show the first and last four around four dots. The six-character token is
        // fully hidden, one dot per character.
        assertEquals("abcd••••mnop", PhpHosts.maskToken("abcdefghijklmnop"))
        assertEquals("••••••", PhpHosts.maskToken("secret"))
    }

    @Test
    fun `a pasted node page link gives the site, token, carrier and room`() {
        // The page name is dropped and its folder kept as the site; the room comes back
        // percent-decoded.
        val link = PhpHosts.nodeAddress("https://site.example/box/node.php?token=T0k3n&carrier=cupsonline&room=https%3A%2F%2Fcups.online%2Fr%2F1")!!
        assertEquals(PhpHosts.NodeAddress("https://site.example/box", "T0k3n", TransportType.CUPSONLINE, "https://cups.online/r/1"), link)
        // Parameters are also read from the fragment.
        val fragment = PhpHosts.nodeAddress("site.example/#token=x&carrier=mailru")!!
        assertEquals(TransportType.MAILRU to "x", fragment.carrier to fragment.token)
        // An unknown carrier leaves carrier, token and room at their defaults.
        assertEquals(PhpHosts.NodeAddress("https://site.example"), PhpHosts.nodeAddress("site.example?carrier=unknown"))
        assertNull(PhpHosts.nodeAddress("not a site"))
    }

    @Test
    fun `carrier links come back in one form or not at all`() {
        // The query and trailing slash are dropped and the scheme becomes https, whatever case the
        // host had.
        assertEquals("https://cloud.mail.ru/public/AbCd/EfGh", NodeTransports.cleanMailru(" cloud.mail.ru/public/AbCd/EfGh/?from=x "))
        assertEquals("https://cloud.mail.ru/public/AbCd/EfGh", NodeTransports.cleanMailru("http://Cloud.Mail.ru/public/AbCd/EfGh"))
        // Only /public/ links with an id after it are accepted.
        assertNull(NodeTransports.cleanMailru("https://cloud.mail.ru/home/file"))
        assertNull(NodeTransports.cleanMailru("https://cloud.mail.ru/public/"))
        // The link is taken out of surrounding text, and http and the query are dropped.
        assertEquals("https://telemost.yandex.ru/j/12345678", YandexTelemost.clean("Join: http://telemost.yandex.ru/j/12345678?x=1"))
        // Text without a link comes back trimmed, not null.
        assertEquals("no link", NodeTransports.cleanTelemost(" no link "))
    }

    @Test
    fun `servers are remembered once and their host keys found by a trimmed host`() {
        // Port 22 gives the bare host. Any other port gives "[host]:port", as OpenSSH's
        // known_hosts writes it.
        assertEquals("example.org", NodeServers.hostKeyId(" example.org ", 22))
        assertEquals("[example.org]:2222", NodeServers.hostKeyId("example.org", 2222))
        val a = KnownServer("a.example", 22, "root")
        val b = KnownServer("b.example", 22, "root")
        // A new server is appended; a known one neither moves nor repeats.
        assertEquals(listOf(a, b), NodeServers.remember(listOf(a), b))
        assertEquals(listOf(a, b), NodeServers.remember(listOf(a, b), a))
    }

    @Test
    fun `hosting messages follow codes, reports and node states`() {
        assertEquals("Нода не приняла ключ доступа", PhpHostingException("site_token").message)
        assertEquals("Сайт https://s.example не отвечает: проверьте адрес", PhpHostingException("site_unreachable", "https://s.example").message)
        // For ftp_login the detail is the whole message.
        assertEquals("FTP refused", PhpHostingException("ftp_login", "FTP refused").message)
        assertEquals("Хостинг ответил ошибкой: odd", PhpMessages.failure("odd"))
        assertNull(PhpMessages.security(emptyList()))
        // One line per reported issue.
        assertEquals(2, PhpMessages.security(listOf("plain_ftp", "http_site"))!!.lines().size)
        assertEquals("нода работает", PhpMessages.nodeStatus(PhpNodeState(running = true)))
        assertEquals("нода остановлена: нет комнаты", PhpMessages.nodeStatus(PhpNodeState(error = "нет комнаты")))
    }

    @Test
    fun `node modes read from a server and document names`() {
        assertEquals(NodeMode.L3, NodeMode.of(" L3 "))
        // An empty or unknown mode falls back to L4.
        assertEquals(NodeMode.L4, NodeMode.of(""))
        assertEquals(NodeMode.L4, NodeMode.of("l7"))
        assertEquals("dorvavo_20240102-030405", NodeDocuments.fileName("", " ", 1_704_164_645_000))
        // Blank parts are left out; spaces and "/" become "-".
        assertEquals("dorvavo_Мой-дом_a-b_20240102-030405", NodeDocuments.fileName("Мой дом", "a/b", 1_704_164_645_000))
    }
}
