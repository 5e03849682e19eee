/*
 * Serves fixed HTTPS responses from the loopback address for tests. The constructor binds a free
 * port, installs a TLS context and one root handler that looks up each request path in the route
 * map that answer fills. trust builds that context once per JVM: it runs the JDK keytool to make a
 * self-signed key pair, uses that keystore as both key source and trust store, and sets it as the
 * default HttpsURLConnection socket factory. Client code in the same JVM then accepts the server's
 * certificate.
 */
package space.ralrolio.tv;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on 127.0.0.1 for the tests, with a certificate made by keytool that the test
 * JVM is set to trust (host setup, not app code). Each path answers with a status, an optional
 * Location and a body.
 */
final class TestHttpsServer implements AutoCloseable {
    /**
     * Static and assigned only inside the class-locked trust method, so every later server reuses
     * the same key pair.
     */
    private static SSLContext context;

    final HttpsServer server;
    /**
     * Maps a path to three slots: status as Integer, Location value or null, and body bytes or
     * null. It is concurrent because server threads read it while tests call answer.
     */
    final Map<String, Object[]> routes = new ConcurrentHashMap<>();

    TestHttpsServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(trust()));
        server.createContext("/", exchange -> {
            // Only the path is matched, so query strings are ignored. An unknown path gets 404
            // with no body.
            Object[] route = routes.get(exchange.getRequestURI().getPath());
            int status = route == null ? 404 : (Integer) route[0];
            byte[] body = route == null || route[2] == null ? new byte[0] : (byte[]) route[2];
            if (route != null && route[1] != null) exchange.getResponseHeaders().add("Location", (String) route[1]);
            // HttpExchange treats length 0 as a chunked body of unknown size, so an empty body is
            // sent as -1, meaning no body.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Replaces any earlier answer for the same path and returns this for chaining. It also works
     * while the server is running.
     */
    TestHttpsServer answer(String path, int status, String location, byte[] body) {
        routes.put(path, new Object[] {status, location, body});
        return this;
    }

    String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static synchronized SSLContext trust() throws Exception {
        if (context != null) return context;
        File dir = Files.createTempDirectory("tls").toFile();
        File store = new File(dir, "server.p12");
        // The IP subject alternative name lets HTTPS hostname checks pass for 127.0.0.1.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // keytool's output, with errors merged into it, is drained before waitFor so a full pipe
        // cannot stall the process.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // This changes a JVM-wide default, so it affects every later HttpsURLConnection in the
        // test run.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }
}
