// Stand-in for the PC companion that the relay pairs with (the real one is a Windows program that
// is not to be had here). A TLS server with its own self-signed key (made with keytool), it prints
// its QR payload and the four pairing fields, pairs by protocol v2 with a one-time code, issues a
// 32-character resume token that it accepts on reconnect, answers NOPE to a wrong code or token,
// and streams PCM frames (size, sequence from 0, little-endian samples; empty frames as keep-alives).
// Each line typed on its standard input is spoken by the recognizer's rule: one UTF-16 unit per
// sample, then 0.1 s of zero samples. The line "drop" closes the connection; "quit" ends it.
//
// Start: java stubs/companion/Companion.java HOST [PORT]   (HOST: its private IPv4 address)

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class Companion {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String code;
    private static String token;
    private static DataOutputStream stream;
    private static long sequence;

    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 47800;
        File store = File.createTempFile("companion", ".p12");
        store.delete();
        char[] password = "companion".toCharArray();
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "companion", "-keyalg", "EC",
                "-dname", "CN=Spike companion", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "companion").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, password); }
        store.delete();
        byte[] certificate = keys.getCertificate("companion").getEncoded();
        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate));
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, RANDOM);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 4, InetAddress.getByName(host));
        code = randomText();
        System.out.println("QR: {\"type\":\"spike-timer-pairing\",\"v\":1,\"host\":\"" + host + "\",\"port\":" + port
                + ",\"code\":\"" + code + "\",\"fingerprint\":\"" + fingerprint + "\"}");
        System.out.println("host: " + host);
        System.out.println("port: " + port);
        System.out.println("code: " + code);
        System.out.println("fingerprint: " + fingerprint);
        System.out.flush();

        Thread typed = new Thread(Companion::readInput);
        typed.setDaemon(true);
        typed.start();
        Thread keepAlive = new Thread(() -> {
            while (true) {
                try { Thread.sleep(2000); send(new short[0]); } catch (InterruptedException e) { return; }
            }
        });
        keepAlive.setDaemon(true);
        keepAlive.start();
        while (true) {
            Socket client = server.accept();
            try { pair(client); } catch (IOException e) { System.out.println("pairing failed: " + e.getMessage()); client.close(); }
        }
    }

    private static String randomText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 32; i++) text.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return text.toString();
    }

    private static void pair(Socket client) throws IOException {
        client.setSoTimeout(8000);
        DataInputStream in = new DataInputStream(client.getInputStream());
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        byte[] hello = new byte[4];
        in.readFully(hello);
        int mode = in.readUnsignedByte();
        byte[] secret = new byte[in.readUnsignedByte()];
        in.readFully(secret);
        String given = new String(secret, StandardCharsets.US_ASCII);
        boolean accepted = "SPC2".equals(new String(hello, StandardCharsets.US_ASCII))
                && (mode == 0 ? given.equals(code) : mode == 1 && given.equals(token));
        if (!accepted) {
            out.write("NOPE".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            client.close();
            System.out.println("rejected " + (mode == 0 ? "code" : "token"));
            return;
        }
        code = null; // one-time
        token = randomText();
        out.write("SPK2".getBytes(StandardCharsets.US_ASCII));
        out.write(token.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        synchronized (Companion.class) {
            closeStream();
            stream = out;
            sequence = 0;
        }
        System.out.println(mode == 0 ? "paired" : "resumed");
    }

    private static void readInput() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.equals("quit")) System.exit(0);
                if (line.equals("drop")) {
                    synchronized (Companion.class) { closeStream(); }
                    System.out.println("dropped");
                    continue;
                }
                if (line.isEmpty()) continue;
                short[] samples = new short[line.length() + 1600];
                for (int i = 0; i < line.length(); i++) samples[i] = (short) line.charAt(i);
                for (int from = 0; from < samples.length; from += 1600) {
                    short[] frame = new short[Math.min(1600, samples.length - from)];
                    System.arraycopy(samples, from, frame, 0, frame.length);
                    send(frame);
                }
                System.out.println("said " + line);
            }
        } catch (IOException e) {
            System.out.println("input closed");
        }
    }

    private static synchronized void send(short[] samples) {
        if (stream == null) return;
        try {
            stream.writeInt(samples.length * 2);
            stream.writeLong(sequence++);
            for (short sample : samples) {
                stream.write(sample & 0xff);
                stream.write((sample >> 8) & 0xff);
            }
            stream.flush();
        } catch (IOException e) {
            closeStream();
        }
    }

    private static void closeStream() {
        if (stream == null) return;
        try { stream.close(); } catch (IOException ignored) { }
        stream = null;
    }
}
