// Stands in for raw.githubusercontent.com as the script import and ScriptUpdater read it: script transports,
// their detached signatures (<path>.sig) and authors' update indexes, as plain files:
//   GET /{path}        the file published at that path, else 404
// The program reaches it through -Ddorvavo.outside.raw.githubusercontent.com=http://127.0.0.1:PORT.
// The stand-in signs with Ed25519 keys of its own: [official] stands for DorvaVo's key (the program gets its
// public half through -Ddorvavo.scripts.key=HEX), [author] for a third-party author's.
//
// By hand (README, "The script stand-in"):
//   ScriptHostKt --port PORT --dir DIR
// publishes the script "demo" 1.0.0 by the author with 1.1.0 on the stable channel and a wire-breaking 2.0.0 on
// the nightly one, writes DIR/official.flux (DorvaVo's script "hello" 1.0.0 as a package with its own signature)
// for the file import, and prints both public keys and the links to import.
package io.dorvavo.stubs.scripts

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ScriptHost(port: Int = 0) : AutoCloseable {
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    /** DorvaVo's key and a third-party author's. */
    val official: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val author: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    init {
        server.createContext("/") { x ->
            val body = files[x.requestURI.path.trimStart('/')]
            if (body == null) {
                x.sendResponseHeaders(404, -1)
            } else {
                x.sendResponseHeaders(200, body.size.toLong())
                x.responseBody.use { it.write(body) }
            }
            x.close()
        }
        server.start()
    }

    /** Serves [bytes] at [path]. */
    fun put(path: String, bytes: ByteArray) {
        files[path] = bytes
    }

    /** Serves [bytes] at [path] and their signature by [key] at [path].sig; gives the link to the script. */
    fun publish(path: String, bytes: ByteArray, key: KeyPair): String {
        put(path, bytes)
        put("$path.sig", sign(bytes, key))
        return "https://raw.githubusercontent.com/$path"
    }

    override fun close() = server.stop(0)

    companion object {
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        /** The raw 32-byte public key in hex: the last bytes of its X.509 form. */
        fun publicHex(key: KeyPair) = hex(key.public.encoded.takeLast(32).toByteArray())

        fun sign(bytes: ByteArray, key: KeyPair): ByteArray =
            Signature.getInstance("Ed25519").run { initSign(key.private); update(bytes); sign() }

        fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

        /** A script transport: the manifest line the core reads, then its code. */
        fun script(id: String, version: String, update: String, name: String = id) = (
            "// @dorvavo {\"id\":\"$id\",\"name\":\"$name\",\"version\":\"$version\",\"update\":\"$update\"," +
                "\"params\":[{\"key\":\"room\",\"label\":\"Комната\"}]}\n" +
                "export function carry(params, bytes) { return bytes }\n"
            ).toByteArray()

        /** An update index with one entry per channel: version, https link, hash and the rest. */
        fun index(id: String, vararg channels: Pair<String, String>, key: String = "") =
            ("{\"id\":\"$id\"" + (if (key.isEmpty()) "" else ",\"key\":\"$key\"") + ",\"channels\":{" +
                channels.joinToString(",") { (channel, entry) -> "\"$channel\":$entry" } + "}}").toByteArray()

        fun entry(version: String, url: String, bytes: ByteArray, minApp: String = "1.0.0", wireBreak: Boolean = false, notes: String = "") =
            "{\"version\":\"$version\",\"url\":\"$url\",\"sha256\":\"${sha256(bytes)}\",\"minApp\":\"$minApp\"," +
                "\"wireBreak\":$wireBreak,\"notes\":\"$notes\"}"

        /** A .flux package: the script with its own signature. */
        fun flux(bytes: ByteArray, key: KeyPair): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("script.js"))
                zip.write(bytes)
                zip.putNextEntry(ZipEntry("script.sig"))
                zip.write(sign(bytes, key))
            }
        }.toByteArray()
    }
}

fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val host = ScriptHost(opts["port"]?.toInt() ?: 0)
    val base = "dorvavo/demo/main"
    val indexUrl = "https://raw.githubusercontent.com/$base/index.json"
    val link = host.publish("$base/demo.js", ScriptHost.script("demo", "1.0.0", indexUrl, "Демо"), host.author)
    val v11 = ScriptHost.script("demo", "1.1.0", indexUrl, "Демо")
    val v20 = ScriptHost.script("demo", "2.0.0", indexUrl, "Демо")
    val url11 = host.publish("$base/demo-1.1.0.js", v11, host.author)
    val url20 = host.publish("$base/demo-2.0.0.js", v20, host.author)
    host.put("$base/index.json", ScriptHost.index("demo",
        "stable" to ScriptHost.entry("1.1.0", url11, v11, notes = "Быстрее"),
        "nightly" to ScriptHost.entry("2.0.0", url20, v20, wireBreak = true)))
    val dir = File(opts["dir"] ?: ".").apply { mkdirs() }
    File(dir, "official.flux").writeBytes(ScriptHost.flux(ScriptHost.script("hello", "1.0.0", "", "Привет"), host.official))
    println("script stand-in on 127.0.0.1:${host.port}")
    println("official key (-Ddorvavo.scripts.key): ${ScriptHost.publicHex(host.official)}")
    println("author key: ${ScriptHost.publicHex(host.author)}")
    println("import link: $link")
    println("package file: ${File(dir, "official.flux").absolutePath}")
}
