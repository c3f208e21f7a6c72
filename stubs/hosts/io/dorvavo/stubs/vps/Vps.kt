// Stands in for the user's own Linux server (a VPS with sshd, sudo and systemd) that NodeWizardService logs in to
// over SSH: Apache MINA sshd on 127.0.0.1 with one user, a password and an authorised key. Each command it receives
// runs through /bin/sh in a sandbox folder (HOME = FOLDER/home, the server's "/" = FOLDER/root, named to the commands
// as DORVAVO_ROOT), with stand-in `sudo`, `systemctl`, `journalctl` and `id` scripts first on its PATH: sudo checks
// the password given with -S, systemctl really starts and stops a unit's ExecStart= command and answers its state, id
// names the sandbox's user (uid 1000) even when the stand-in itself runs as root.
// README, "The VPS stand-in".
package io.dorvavo.stubs.vps

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyPair
import kotlin.concurrent.thread
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider

/**
 * The stand-in server in [dir]; its host key is kept in `dir/host-key`, so it stays the same across starts. The
 * user's private key (OpenSSH format, locked with [keyPassphrase]) is written to `dir/id_rsa`.
 */
class Vps(
    val dir: File,
    val user: String = "dorvavo",
    val password: String = "vps-pass",
    val keyPassphrase: String = "key-pass",
    port: Int = 0,
) : AutoCloseable {
    val root = File(dir, "root")
    val home = File(dir, "home")
    private val bin = File(dir, "bin")
    private val userKey: KeyPair = KeyUtils.generateKeyPair(KeyPairProvider.SSH_RSA, 2048)
    val keyFile = File(dir, "id_rsa")

    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider(File(dir, "host-key").toPath())
        setPasswordAuthenticator { u, p, _ -> u == user && p == password }
        setPublickeyAuthenticator { u, key, _ -> u == user && KeyUtils.compareKeys(key, userKey.public) }
        setCommandFactory { _, command -> ShellCommand(command) }
    }

    val port: Int get() = server.port

    /** The host key's fingerprint as the program shows it. */
    val fingerprint: String get() = KeyUtils.getFingerPrint(server.keyPairProvider.loadKeys(null).first().public)

    fun start(): Vps {
        listOf(root, home, bin).forEach { it.mkdirs() }
        script("sudo", SUDO.replace("@PASSWORD@", password))
        // Only ExecStart= and EnvironmentFile= are read from a unit; other settings such as
        // Restart= or User= are ignored, unlike systemd. enable and disable act only with --now,
        // nothing is kept for a reboot, and daemon-reload does nothing.
        script("systemctl", SYSTEMCTL)
        script("journalctl", JOURNALCTL)
        // This id always reports uid 1000 and $USER, whoever runs the process, where the real id
        // reports the actual user.
        script("id", ID)
        val encryption = OpenSSHKeyEncryptionContext().apply {
            setPassword(keyPassphrase)
            cipherName = "AES"
            cipherType = "256"
            cipherMode = "CTR"
        }
        keyFile.outputStream().use { OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(userKey, "$user@vps", encryption, it) }
        server.start()
        return this
    }

    /** Stops the server and every unit still running, as a powered-off server would. */
    override fun close() {
        server.stop(true)
        File(root, "run").listFiles()?.forEach { pid ->
            pid.readText().trim().toLongOrNull()?.let { ProcessHandle.of(it).ifPresent(ProcessHandle::destroy) }
        }
    }

    private fun script(name: String, text: String) {
        File(bin, name).apply { writeText(text.trimIndent() + "\n") }.setExecutable(true)
    }

    /** One received command, run by /bin/sh in the sandbox; its exit code goes back to the client. */
    private inner class ShellCommand(private val line: String) : Command {
        private lateinit var input: InputStream
        private lateinit var output: OutputStream
        private lateinit var error: OutputStream
        private lateinit var exit: ExitCallback
        private var process: Process? = null

        override fun setInputStream(stream: InputStream) { input = stream }
        override fun setOutputStream(stream: OutputStream) { output = stream }
        override fun setErrorStream(stream: OutputStream) { error = stream }
        override fun setExitCallback(callback: ExitCallback) { exit = callback }

        override fun start(channel: ChannelSession, env: Environment) {
            val p = ProcessBuilder("/bin/sh", "-c", line).directory(home).apply {
                environment()["PATH"] = "${bin.path}:${System.getenv("PATH")}"
                environment()["HOME"] = home.path
                environment()["USER"] = user
                environment()["DORVAVO_ROOT"] = root.path
            }.start()
            process = p
            thread(isDaemon = true) {
                runCatching { p.outputStream.use { input.copyTo(it) } }
            }
            val out = thread(isDaemon = true) { p.inputStream.copyTo(output); output.flush() }
            thread(isDaemon = true) {
                p.errorStream.copyTo(error)
                error.flush()
                out.join()
                exit.onExit(p.waitFor())
            }
        }

        override fun destroy(channel: ChannelSession) {
            process?.destroy()
        }
    }

    companion object {
        /** sudo: with -S the password is the first line of stdin; -n fails, as it does when a password is needed. */
        private val SUDO = """
            #!/bin/sh
            # Stand-in sudo (stubs/hosts/io/dorvavo/stubs/vps/Vps.kt): runs the command after checking the password.
            stdin=
            while [ $# -gt 0 ]; do
              case "$1" in
                -n) echo "sudo: a password is required" >&2; exit 1 ;;
                -S) stdin=1; shift ;;
                -p) shift 2 ;;
                --) shift; break ;;
                -*) shift ;;
                *) break ;;
              esac
            done
            [ -n "${'$'}stdin" ] || { echo "sudo: a terminal is required to read the password" >&2; exit 1; }
            IFS= read -r given || { echo "sudo: no password was provided" >&2; exit 1; }
            [ "${'$'}given" = '@PASSWORD@' ] || { echo "Sorry, try again." >&2; echo "sudo: 1 incorrect password attempt" >&2; exit 1; }
            exec "$@"
        """

        /** systemctl: units in DORVAVO_ROOT/etc/systemd/system; a running unit's pid in DORVAVO_ROOT/run. */
        private val SYSTEMCTL = """
            #!/bin/sh
            # Stand-in systemctl (stubs/hosts/io/dorvavo/stubs/vps/Vps.kt): starts a unit's ExecStart= command with its
            # EnvironmentFile= in the background, its output in ${'$'}DORVAVO_ROOT/var/log/UNIT.log.
            units="${'$'}DORVAVO_ROOT/etc/systemd/system"; run="${'$'}DORVAVO_ROOT/run"; logs="${'$'}DORVAVO_ROOT/var/log"
            mkdir -p "${'$'}run" "${'$'}logs"
            state() {
              if [ ! -f "${'$'}run/$1" ]; then echo inactive
              elif kill -0 "$(cat "${'$'}run/$1")" 2>/dev/null; then echo active
              else echo failed; fi
            }
            start() {
              [ "$(state "$1")" = active ] && return 0
              f="${'$'}units/$1"
              [ -f "${'$'}f" ] || { echo "Failed to start $1: Unit $1 not found." >&2; return 5; }
              envfile=$(sed -n 's/^EnvironmentFile=//p' "${'$'}f"); command=$(sed -n 's/^ExecStart=//p' "${'$'}f")
              (set -a; [ -n "${'$'}envfile" ] && . "${'$'}envfile"; set +a; exec sh -c "exec ${'$'}command") >>"${'$'}logs/$1.log" 2>&1 </dev/null &
              echo $! >"${'$'}run/$1"
            }
            stop() {
              [ -f "${'$'}run/$1" ] && kill "$(cat "${'$'}run/$1")" 2>/dev/null
              rm -f "${'$'}run/$1"
            }
            verb=$1; shift
            now=; list=
            for a; do
              case "${'$'}a" in
                --now) now=1 ;;
                -*) ;;
                *.service) list="${'$'}list ${'$'}a" ;;
                *) list="${'$'}list ${'$'}a.service" ;;
              esac
            done
            code=0
            case "${'$'}verb" in
              --version) echo "systemd 252 (stand-in)" ;;
              daemon-reload) ;;
              enable) [ -n "${'$'}now" ] && for u in ${'$'}list; do start "${'$'}u" || code=$?; done ;;
              disable) [ -n "${'$'}now" ] && for u in ${'$'}list; do stop "${'$'}u"; done ;;
              start) for u in ${'$'}list; do start "${'$'}u" || code=$?; done ;;
              stop) for u in ${'$'}list; do stop "${'$'}u"; done ;;
              restart) for u in ${'$'}list; do stop "${'$'}u"; start "${'$'}u" || code=$?; done ;;
              is-active)
                for u in ${'$'}list; do s=$(state "${'$'}u"); echo "${'$'}s"; [ "${'$'}s" = active ] || code=3; done ;;
              *) echo "systemctl stand-in: ${'$'}verb is not known here" >&2; code=1 ;;
            esac
            exit ${'$'}code
        """

        /** id: the stand-in's user is not root, whoever runs the stand-in. */
        private val ID = """
            #!/bin/sh
            # Stand-in id (stubs/hosts/io/dorvavo/stubs/vps/Vps.kt): the sandbox's user, uid 1000.
            case "$1" in
              -u) echo 1000 ;;
              -un) echo "${'$'}USER" ;;
              *) echo "uid=1000(${'$'}USER) gid=1000(${'$'}USER) groups=1000(${'$'}USER)" ;;
            esac
        """

        /** journalctl -u UNIT -n N: the last lines of the unit's output. */
        private val JOURNALCTL = """
            #!/bin/sh
            # Stand-in journalctl (stubs/hosts/io/dorvavo/stubs/vps/Vps.kt): the last lines a unit printed.
            unit=; lines=10
            while [ $# -gt 0 ]; do
              case "$1" in
                -u) unit=$2; shift 2 ;;
                -n) lines=$2; shift 2 ;;
                *) shift ;;
              esac
            done
            case "${'$'}unit" in *.service) ;; *) unit="${'$'}unit.service" ;; esac
            tail -n "${'$'}lines" "${'$'}DORVAVO_ROOT/var/log/${'$'}unit.log" 2>/dev/null
        """
    }
}

/** By hand: `... -Dexec.args='[PORT [FOLDER]]'`; prints what to type in the program, runs until stopped. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 2222
    val dir = File(args.getOrNull(1) ?: "/tmp/dorvavo-vps").absoluteFile
    val vps = Vps(dir, port = port).start()
    Runtime.getRuntime().addShutdownHook(Thread { vps.close() })
    println("VPS stand-in on 127.0.0.1:${vps.port}, folder $dir")
    println("  user ${vps.user}, password ${vps.password} (also the sudo password)")
    println("  or the key ${vps.keyFile} with the passphrase ${vps.keyPassphrase}")
    println("  host key ${vps.fingerprint}")
    Thread.currentThread().join()
}
