// Stands in for the DorvaVo core (the VPN/proxy program ConnectionService runs as a child process),
// and for the exit-address check service (api.ipify.org). Plain JDK, run with the single-file
// source launcher: java stubs/core/Core.java MODE ARGS (README, "The stand-in core").
//
//   client --socks PORT [--tun] TYPE=VALUE...   SOCKS5 on 127.0.0.1:PORT, HTTP proxy on PORT+1,
//                                               relayed through the first DIRECT carrier that answers
//   exit --port PORT [--host HOST] [--name NAME] [--backend l4|l3]
//                                               the exit node; prints its share link
//   ipcheck PORT                                answers GET with the caller's address
//   inspect SCRIPT SIGNATURE KEYHEX             a script transport's verdict as JSON (see "scripts" below)
//   settings SCRIPT VALUESJSON                  a script's settings page as JSON
//
// Both modes take -d, -dd or -ddd (the log level): the stand-in says it and logs as before.
// The node key comes in the environment variable DORVAVO_SECRET (empty: none). Between client and
// exit the stand-in speaks its own plain handshake, without encryption: the exit sends
// "DORVAVO1 <nonce>\n", the client answers "<sha256(nonce + key) hex> <host:port or ->\n", the exit
// answers "OK\n" or "ERR <reason>\n" and then relays the bytes both ways.
// A client reads "account KIND COOKIES" lines on its stdin and sends them as the target in place of
// host:port; the exit prints "account KIND received from ADDRESS: N cookies", the client
// "account KIND: passed to the node" (or ": failed: REASON").
// A Yandex carrier (vyandex=URL) tried before any carrier is up meets the site's check: the client prints "captcha required: URL",
// waits up to a minute for the app's "captcha COOKIES" line on its stdin and logs the cookie names it got.
// Carriers through third-party sites (Mail.ru, Yandex, cups.online) are not reachable here.

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Core {
    static final String SECRET = System.getenv().getOrDefault("DORVAVO_SECRET", "");
    static String exitNode;
    static final BlockingQueue<String> checks = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new java.util.HashMap<>();
        List<String> carriers = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--tun")) opts.put("tun", "");
            else if (args[i].startsWith("--")) opts.put(args[i].substring(2), args[++i]);
            else if (args[i].matches("-d+")) say("log level " + (args[i].length() - 1));
            else carriers.add(args[i]);
        }
        switch (args.length == 0 ? "" : args[0]) {
            case "client" -> client(Integer.parseInt(opts.get("socks")), opts.containsKey("tun"), carriers);
            case "exit" -> exit(Integer.parseInt(opts.get("port")), opts.getOrDefault("host", ""),
                opts.getOrDefault("name", ""), opts.getOrDefault("backend", "l4"));
            case "ipcheck" -> ipcheck(Integer.parseInt(args[1]));
            case "inspect" -> inspect(args[1], args[2], args[3]);
            case "settings" -> settings(args[1], args[2]);
            default -> {
                System.err.println("usage: dorvavo-core client|exit|ipcheck ARGS (see the top of Core.java)");
                System.exit(2);
            }
        }
    }

    static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void fail(String line) {
        say("[error] " + line);
        System.exit(1);
    }

    // ---- client ----

    static void client(int socks, boolean tun, List<String> carriers) throws IOException {
        say("running as client");
        Thread input = new Thread(Core::commands);
        input.setDaemon(true);
        input.start();
        for (String c : carriers) {
            String type = c.substring(0, c.indexOf('=')), value = c.substring(c.indexOf('=') + 1);
            if (type.equals("vyandex") && exitNode == null) check(value);
            if (!type.equals("direct")) {
                say("[error] " + type + ": carriers through third-party sites are not reachable from the stand-in core");
                continue;
            }
            if (exitNode != null) continue;
            try (Socket s = dialExit(value, "-")) {
                exitNode = value;
                say("authenticated peer " + value);
            } catch (IOException e) {
                say("[error] direct " + value + ": " + reason(e));
            }
        }
        if (exitNode == null) System.exit(1);
        ServerSocket socksServer = listen("127.0.0.1", socks), httpServer = listen("127.0.0.1", socks + 1);
        if (tun) say("[error] tun: the stand-in core has no full tunnel, only the proxy ports");
        accept(socksServer, Core::socks);
        accept(httpServer, Core::http);
        say("active transport: direct");
    }

    /** Asks the app to pass the site's check at [url] and waits for its answer. */
    static void check(String url) {
        say("captcha required: " + url);
        try {
            String cookies = checks.poll(60, TimeUnit.SECONDS);
            if (cookies == null) say("captcha: no answer from the app");
            else say("captcha passed, cookies: " + (cookies.isBlank() ? "none" : cookies.replaceAll("=[^;]*", "")));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lines from the app: "captcha COOKIES" answers the check, "account KIND COOKIES" passes a
     * signed-in session to the exit node.
     */
    static void commands() {
        try {
            for (String line = readLine(System.in); ; line = readLine(System.in)) {
                if (line.startsWith("captcha ")) checks.add(line.substring(8));
                if (!line.startsWith("account ")) continue;
                String kind = line.substring(8).split(" ", 2)[0];
                try (Socket s = dialExit(exitNode, line)) {
                    say("account " + kind + ": passed to the node");
                } catch (IOException e) {
                    say("account " + kind + ": failed: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // The app closed our input.
        }
    }

    /** A stream to [target] through the exit node at [node]; "-" only checks the key. */
    static Socket dialExit(String node, String target) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(address(node), 5000);
            s.setSoTimeout(10000);
            String hello = readLine(s.getInputStream());
            if (!hello.startsWith("DORVAVO1 ")) throw new IOException("not a DorvaVo node");
            write(s, proof(hello.substring(9)) + " " + target + "\n");
            String answer = readLine(s.getInputStream());
            if (!answer.equals("OK")) throw new IOException(answer.replaceFirst("^ERR ", ""));
            s.setSoTimeout(0);
            return s;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    static void socks(Socket c) throws IOException {
        InputStream in = c.getInputStream();
        in.read();
        in.readNBytes(in.read());
        c.getOutputStream().write(new byte[] {5, 0});
        byte[] head = in.readNBytes(4);
        String host = switch (head[3]) {
            case 1 -> InetAddress.getByAddress(in.readNBytes(4)).getHostAddress();
            case 4 -> "[" + InetAddress.getByAddress(in.readNBytes(16)).getHostAddress() + "]";
            default -> new String(in.readNBytes(in.read()), StandardCharsets.UTF_8);
        };
        int port = (in.read() << 8) | in.read();
        if (head[1] != 1) {
            c.getOutputStream().write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        Socket up;
        try {
            up = dialExit(exitNode, host + ":" + port);
        } catch (IOException e) {
            say("stream to " + host + ":" + port + " failed: " + e.getMessage());
            c.getOutputStream().write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        c.getOutputStream().write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        relay(c, up, new byte[0]);
    }

    static void http(Socket c) throws IOException {
        InputStream in = c.getInputStream();
        List<String> head = new ArrayList<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) head.add(line);
        String[] request = head.get(0).split(" ");
        boolean connect = request[0].equalsIgnoreCase("CONNECT");
        String target;
        StringBuilder forward = new StringBuilder();
        if (connect) {
            target = request[1];
        } else {
            URI uri = URI.create(request[1]);
            target = uri.getHost() + ":" + (uri.getPort() < 0 ? 80 : uri.getPort());
            forward.append(request[0]).append(' ').append(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(' ').append(request[2]).append("\r\n");
            for (String h : head.subList(1, head.size())) {
                String name = h.substring(0, Math.max(h.indexOf(':'), 0)).trim().toLowerCase();
                if (!name.equals("connection") && !name.equals("proxy-connection")) forward.append(h).append("\r\n");
            }
            forward.append("Connection: close\r\n\r\n");
        }
        Socket up;
        try {
            up = dialExit(exitNode, target);
        } catch (IOException e) {
            say("stream to " + target + " failed: " + e.getMessage());
            write(c, "HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\nContent-Length: 0\r\n\r\n");
            return;
        }
        if (connect) write(c, "HTTP/1.1 200 Connection established\r\n\r\n");
        relay(c, up, forward.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    // ---- exit ----

    static void exit(int port, String host, String name, String backend) throws IOException {
        if (!backend.equals("l4")) fail("exit backend " + backend + " is not available in the stand-in core, only l4");
        say("running as exit node");
        ServerSocket server = listen("0.0.0.0", port);
        if (host.isEmpty()) host = ownAddress();
        String config = "{\"name\":" + json(name) + ",\"transports\":[{\"type\":\"direct\",\"value\":"
            + json((host.contains(":") ? "[" + host + "]" : host) + ":" + port) + "}],\"secret\":" + json(SECRET)
            + ",\"stream\":false,\"session\":false}";
        accept(server, Core::serveClient);
        say("share link: dorvavo://v1/"
            + Base64.getUrlEncoder().withoutPadding().encodeToString(config.getBytes(StandardCharsets.UTF_8)));
    }

    static void serveClient(Socket c) throws IOException {
        c.setSoTimeout(10000);
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String hex = HexFormat.of().formatHex(nonce);
        write(c, "DORVAVO1 " + hex + "\n");
        String[] answer = readLine(c.getInputStream()).split(" ", 2);
        String from = c.getInetAddress().getHostAddress();
        if (answer.length < 2 || !MessageDigest.isEqual(answer[0].getBytes(), proof(hex).getBytes())) {
            say("client " + from + ": wrong key");
            write(c, "ERR the node did not accept the key\n");
            return;
        }
        if (answer[1].startsWith("account ")) {
            String[] account = answer[1].split(" ", 3);
            say("account " + account[1] + " received from " + from + ": "
                + (account.length < 3 ? 0 : account[2].split(";").length) + " cookies");
            write(c, "OK\n");
            return;
        }
        if (answer[1].equals("-")) {
            say("client " + from + " checked in");
            write(c, "OK\n");
            return;
        }
        Socket up = new Socket();
        try {
            up.connect(address(answer[1]), 10000);
        } catch (IOException e) {
            up.close();
            say("relay to " + answer[1] + " failed: " + reason(e));
            write(c, "ERR " + reason(e) + "\n");
            return;
        }
        write(c, "OK\n");
        c.setSoTimeout(0);
        relay(c, up, new byte[0]);
    }

    /** The first non-loopback IPv4 address of this machine, else 127.0.0.1. */
    static String ownAddress() throws IOException {
        for (NetworkInterface n : NetworkInterface.networkInterfaces().toList()) {
            if (!n.isUp() || n.isLoopback()) continue;
            for (InetAddress a : n.inetAddresses().toList()) if (a instanceof Inet4Address) return a.getHostAddress();
        }
        return "127.0.0.1";
    }

    // ---- ipcheck ----

    static void ipcheck(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            byte[] body = x.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        say("ipcheck on 127.0.0.1:" + port);
    }

    // ---- scripts ----
    // A script transport is JavaScript whose first line is "// @dorvavo {manifest}": a JSON object with
    // "id", "name", "version", "update" (the https address of the author's update index) and "params"
    // ([{"key", "label", "options"}]). A .flux package is a zip of script.js and script.sig. The signature
    // is Ed25519 over the script's bytes (64 bytes, detached); the author key is the raw 32-byte public key
    // in hex, its fingerprint the SHA-256 of those bytes in hex. DorvaVo's own key comes in the environment
    // variable DORVAVO_SCRIPT_KEY.

    static void inspect(String file, String sigFile, String keyHex) throws IOException {
        byte[][] script = script(file, sigFile);
        String manifest = manifest(script[0]);
        if (manifest == null) {
            say("{\"ok\":false,\"error\":\"Это не транспорт DorvaVo: нет строки // @dorvavo\"}");
            return;
        }
        String key = keyHex.trim().toLowerCase();
        String fingerprint = "";
        boolean valid = false;
        try {
            byte[] raw = HexFormat.of().parseHex(key);
            fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw));
            java.security.Signature v = java.security.Signature.getInstance("Ed25519");
            v.initVerify(java.security.KeyFactory.getInstance("Ed25519").generatePublic(new java.security.spec.X509EncodedKeySpec(
                concat(HexFormat.of().parseHex("302a300506032b6570032100"), raw))));
            v.update(script[0]);
            valid = raw.length == 32 && script[1].length == 64 && v.verify(script[1]);
        } catch (Exception e) {
            valid = false;
        }
        boolean official = valid && key.equals(System.getenv().getOrDefault("DORVAVO_SCRIPT_KEY", "").toLowerCase());
        say("{\"ok\":true,\"signature\":" + json(valid ? "valid" : "invalid") + ",\"fingerprint\":" + json(fingerprint)
            + ",\"official\":" + official + "," + manifest.substring(manifest.indexOf('{') + 1));
    }

    /** The page is built in the browser from the manifest's params and the profile's values; it posts the values as JSON to "submit". */
    static void settings(String file, String values) throws IOException {
        String manifest = manifest(script(file, "")[0]);
        if (manifest == null) {
            say("{\"ok\":false,\"code\":\"bad_package\",\"error\":\"Это не транспорт DorvaVo\"}");
            return;
        }
        String html = "<!doctype html><meta charset=utf-8><form id=f></form><button onclick=save()>Сохранить</button><p id=s></p><script>"
            + "const m=" + manifest + ",v=" + values + ",f=document.getElementById('f');"
            + "for(const p of m.params||[]){const l=document.createElement('label');l.textContent=(p.label||p.key)+' ';"
            + "const i=document.createElement('input');i.name=p.key;i.value=v[p.key]||'';l.append(i);f.append(l,document.createElement('br'))}"
            + "function save(){const o={};for(const i of f.elements)o[i.name]=i.value;"
            + "fetch('submit',{method:'POST',body:JSON.stringify(o)}).then(()=>document.getElementById('s').textContent='Сохранено')}"
            + "</script>";
        say("{\"ok\":true,\"custom\":false,\"html\":" + json(html) + ",\"values\":" + values + ","
            + manifest.substring(manifest.indexOf('{') + 1));
    }

    /** The script's bytes and signature: a .flux package's own, else the files given. */
    static byte[][] script(String file, String sigFile) throws IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Path.of(file));
        byte[] sig = sigFile.isEmpty() ? new byte[0] : java.nio.file.Files.readAllBytes(java.nio.file.Path.of(sigFile));
        if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K') {
            byte[][] found = {new byte[0], new byte[0]};
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(bytes))) {
                for (java.util.zip.ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (e.getName().equals("script.js")) found[0] = zip.readAllBytes();
                    if (e.getName().equals("script.sig")) found[1] = zip.readAllBytes();
                }
            }
            return found;
        }
        return new byte[][] {bytes, sig};
    }

    /** The manifest object of the first line, null when there is none. */
    static String manifest(byte[] script) {
        String first = new String(script, StandardCharsets.UTF_8).lines().findFirst().orElse("").trim();
        if (!first.startsWith("// @dorvavo ")) return null;
        String m = first.substring(12).trim();
        return m.startsWith("{") && m.endsWith("}") && m.length() > 2 ? m : null;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // ---- plumbing ----

    interface Handler {
        void handle(Socket s) throws IOException;
    }

    static ServerSocket listen(String host, int port) {
        try {
            return new ServerSocket(port, 50, InetAddress.getByName(host));
        } catch (IOException e) {
            fail("listen " + host + ":" + port + ": " + e.getMessage());
            return null;
        }
    }

    /** Serves each connection of [server] on its own thread. */
    static void accept(ServerSocket server, Handler handler) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try {
                            handler.handle(s);
                        } catch (Exception e) {
                            close(s);
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** Copies [a] to [b] (after [first]) and [b] to [a] until both sides have finished. */
    static void relay(Socket a, Socket b, byte[] first) throws IOException {
        b.getOutputStream().write(first);
        Thread back = new Thread(() -> copy(b, a));
        back.start();
        copy(a, b);
        try {
            back.join();
        } catch (InterruptedException ignored) {
        }
        close(a);
        close(b);
    }

    /** Passes on what [from] sends, then its end; a broken side ends both. */
    static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    static InetSocketAddress address(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon).replaceAll("^\\[|]$", ""),
            Integer.parseInt(hostPort.substring(colon + 1)));
    }

    /** The error words the app's narrative knows (the real core's are Go's). */
    static String reason(IOException e) {
        if (e instanceof ConnectException) return "connection refused";
        if (e instanceof SocketTimeoutException) return "i/o timeout";
        if (e instanceof UnknownHostException) return "no such host";
        return String.valueOf(e.getMessage());
    }

    static String proof(String nonce) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((nonce + SECRET).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("connection closed");
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static void write(Socket s, String text) throws IOException {
        s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
