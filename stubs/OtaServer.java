// Stand-in for the app's OTA site (a server this project cannot reach): serves a signed manifest
// built from a folder's real files, and the files it names, on 127.0.0.1.
// Run: java stubs/OtaServer.java DIR PORT   (the first line printed is the public key for Updater.PUB)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;

public final class OtaServer {
    static final String APK = "EvvoTro.apk"; // Updater.APK

    public final String pub; // X.509, base64: the form of Updater.PUB
    public final int port;
    private final Path dir;
    private final KeyPair keys;
    private final HttpServer http;

    public OtaServer(Path dir, int port) throws Exception {
        this.dir = dir;
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        keys = g.generateKeyPair();
        pub = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
    }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        try {
            if (path.equals("/downloads/ui-ota.json")) body = envelope();
            else if (path.startsWith("/ui/") || path.startsWith("/downloads/")) {
                Path f = dir.resolve(path.substring(1));
                if (Files.isRegularFile(f)) body = Files.readAllBytes(f);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    // {"manifest": M, "sig": S}: M built afresh from DIR, S its SHA256withECDSA signature.
    private byte[] envelope() throws Exception {
        String ota = Files.readString(dir.resolve("ota.json"));
        List<String> apps = new ArrayList<>(fields(ota, "android", "min_android"));
        Path apk = dir.resolve("downloads").resolve(APK);
        if (Files.isRegularFile(apk)) {
            apps.add("\"files\":{" + quote(APK) + ":{\"sha256\":" + quote(sha256(apk))
                    + ",\"size\":" + Files.size(apk) + "}}");
        }
        List<String> m = new ArrayList<>(fields(ota, "v", "native_min"));
        m.add("\"apps\":{" + String.join(",", apps) + "}");
        List<String> files = new ArrayList<>();
        Path ui = dir.resolve("ui");
        if (Files.isDirectory(ui)) {
            try (Stream<Path> all = Files.walk(ui)) {
                for (Path f : (Iterable<Path>) all.filter(Files::isRegularFile).sorted()::iterator) {
                    String rel = ui.relativize(f).toString().replace('\\', '/');
                    files.add(quote(rel) + ":{\"sha256\":" + quote(sha256(f)) + "}");
                }
            }
        }
        m.add("\"files\":{" + String.join(",", files) + "}");
        String manifest = "{" + String.join(",", m) + "}";
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(keys.getPrivate());
        s.update(manifest.getBytes(StandardCharsets.UTF_8));
        String sig = Base64.getEncoder().encodeToString(s.sign());
        return ("{\"manifest\":" + quote(manifest) + ",\"sig\":" + quote(sig) + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    // The named string fields of ota.json that are present, as "name":"value".
    private static List<String> fields(String json, String... names) {
        List<String> out = new ArrayList<>();
        for (String n : names) {
            Matcher mt = Pattern.compile("\"" + n + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
            if (mt.find()) out.add(quote(n) + ":" + quote(mt.group(1)));
        }
        return out;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String sha256(Path f) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)));
    }

    public static void main(String[] args) throws Exception {
        OtaServer s = new OtaServer(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println(s.pub);
        System.out.println("serving " + args[0] + " at http://127.0.0.1:" + s.port);
    }
}
