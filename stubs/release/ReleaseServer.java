// Stand-in for the release server updates.example (the real one is not to be had here): HTTPS on
// 127.0.0.1:443 serving /v7/update.json, computed from the files it is given (version, versionCode,
// SHA-256 and size; an android and a windows artifact), and the files themselves under /v7/.
// DIR keeps its key (server.p12) and a trust store holding its certificate (trust.p12, password
// changeit) for the JVM that runs the app, which maps updates.example to 127.0.0.1 with the hosts
// file stubs/release/hosts. With --tamper the android file is served with one byte changed.
//
// Keys only:  java stubs/release/ReleaseServer.java DIR
// Serve:      java stubs/release/ReleaseServer.java DIR VERSION VERSION_CODE ANDROID_FILE WINDOWS_FILE [--tamper]

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReleaseServer {
    private static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        File serverKeys = new File(dir, "server.p12");
        if (!serverKeys.exists()) makeKeys(dir, serverKeys);
        if (args.length < 5) return;
        File android = new File(args[3]);
        File windows = new File(args[4]);
        boolean tamper = args.length > 5 && args[5].equals("--tamper");
        String manifest = "{\"schema\":1,\"version\":\"" + args[1] + "\",\"android\":{\"versionCode\":" + Long.parseLong(args[2])
                + "," + artifact(android) + "},\"windows\":{" + artifact(windows) + "}}";
        Map<String, File> files = Map.of(android.getName(), android, windows.getName(), windows);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(serverKeys)) { keys.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v7/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/v7/".length());
            byte[] body;
            if (name.equals("update.json")) {
                body = manifest.getBytes(StandardCharsets.UTF_8);
            } else if (files.containsKey(name)) {
                body = Files.readAllBytes(files.get(name).toPath());
                if (tamper && files.get(name) == android) body[0] ^= 1;
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            System.out.println("served /v7/" + name);
        });
        server.start();
        System.out.println("serving https://updates.example/v7/update.json " + manifest);
    }

    private static String artifact(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        return "\"url\":\"https://updates.example/v7/" + file.getName() + "\",\"sha256\":\"" + sha256
                + "\",\"sizeBytes\":" + bytes.length;
    }

    private static void makeKeys(File dir, File serverKeys) throws Exception {
        dir.mkdirs();
        File certificate = new File(dir, "release.crt");
        run("keytool", "-genkeypair", "-alias", "release", "-keyalg", "EC", "-dname", "CN=updates.example",
                "-ext", "SAN=dns:updates.example", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", serverKeys.getPath(), "-storepass", PASSWORD);
        run("keytool", "-exportcert", "-rfc", "-alias", "release", "-keystore", serverKeys.getPath(),
                "-storepass", PASSWORD, "-file", certificate.getPath());
        run("keytool", "-importcert", "-noprompt", "-alias", "release", "-file", certificate.getPath(),
                "-storetype", "PKCS12", "-keystore", new File(dir, "trust.p12").getPath(), "-storepass", PASSWORD);
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed");
    }
}
