/*
 * Records each POST body under its request path. A GET instead gets a fresh UUID client id,
 * returned as cookie "a" and remembered in issuedIds. Every request gets the same empty 200 reply,
 * and the socket then closes.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the collection server at tracking.example, for tests only. It listens for HTTPS
 * on 127.0.0.1:443 with the certificate in stubs/server.p12 (the test JVM maps the host here
 * through stubs/hosts and trusts stubs/truststore.p12). Each POST body is recorded under its
 * path and answered 200; a GET is answered 200 with a new client id as "Set-Cookie: a=<id>".
 * HTTP is written by hand because the JDK's HttpServer would spell that header "Set-cookie".
 */
public class CollectionServer {

    public static final String PASSWORD = "standin";

    private final Map<String, List<String>> bodies = new HashMap<>();
    private final List<String> issuedIds = new ArrayList<>();
    private SSLServerSocket serverSocket;

    public synchronized void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream("stubs/server.p12")) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443));
        final SSLServerSocket listening = serverSocket;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    Thread worker = new Thread(() -> serve(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes the port; posts fail until start() is called again. Recorded bodies stay. */
    public synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    /** The bodies posted to path so far, oldest first. */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(bodies.getOrDefault(path, new ArrayList<>()));
    }

    /** The client ids handed out so far, oldest first. */
    public synchronized List<String> issuedIds() {
        return new ArrayList<>(issuedIds);
    }

    /**
     * Only Content-Length is read from the headers; chunked bodies are not decoded.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            int contentLength = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(header.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            // A request line without a path is recorded under "/".
            String path = parts.length > 1 ? parts[1] : "/";
            String extra = "";
            // Any method other than POST is treated like the GET that issues an id.
            if ("POST".equals(parts[0])) {
                String body = new String(in.readNBytes(contentLength), StandardCharsets.UTF_8);
                synchronized (this) {
                    bodies.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
                }
            } else {
                String id = UUID.randomUUID().toString();
                synchronized (this) {
                    issuedIds.add(id);
                }
                extra = "Set-Cookie: a=" + id + "; Path=/\r\n";
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\n" + extra + "Content-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException ignored) {
            // a client that went away mid-request has nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
