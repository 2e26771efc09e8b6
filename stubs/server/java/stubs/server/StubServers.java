/*
 * Stand-in for the outside servers the app talks to, which can't be had here: the news site's
 * API, pictures, ad configuration and tracker pixel (NewsApi) and Twitter's sign-in and status
 * API (TwitterApi). One HTTP server on 127.0.0.1:80 and one HTTPS server on 127.0.0.1:443 serve
 * every host name; stubs/server/hosts (given to the JVM as jdk.net.hosts.file) maps those names
 * to 127.0.0.1. The HTTPS side uses a self-signed certificate made here with the JDK's keytool,
 * written to the trust store that javax.net.ssl.trustStore names.
 *
 * Tests and the launcher call start(); it binds once per JVM, even when the class is loaded by
 * more than one class loader (Robolectric sandboxes). What tests control and read lives in a map
 * of JDK types that every loader shares.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

    /** Paths tests may pass to {@link #makeUnavailable(String)}. */
    public static final String AD_CONFIG = "/clients/android/adconfig.json";
    public static final String TIERS = "/v1/posts/tiers/";
    public static final String POSTS = "/v1/posts/";
    public static final String SEARCH = "/v1/search.json";

    @SuppressWarnings("unchecked")
    private static final Map<String, Object> STATE = (Map<String, Object>) System.getProperties()
            .computeIfAbsent("stubs.server.state", k -> new ConcurrentHashMap<String, Object>());

    private StubServers() {
    }

    /** Starts both servers once per JVM; later calls do nothing. */
    public static void start() {
        synchronized (STATE) {
            if (STATE.containsKey("started")) {
                return;
            }
            try {
                Path dir = Paths.get(System.getProperty("stubs.server.dir", "stubs/server"));
                Set<String> hosts = hostNames();
                SSLContext tls = makeTls(hosts);
                Router router = new Router(new NewsApi(dir.resolve("data")), new TwitterApi(dir.resolve("data")));
                InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});

                HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                // The same router serves both servers, so api.twitter.com answers plain HTTP just
                // as it answers HTTPS, while Twitter's API accepts only HTTPS.
                for (HttpServer s : new HttpServer[] {http, https}) {
                    s.createContext("/", router);
                    s.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "stub-server");
                        t.setDaemon(true);
                        return t;
                    }));
                    s.start();
                }
                STATE.put("started", Boolean.TRUE);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in servers could not start on 127.0.0.1:80/443", e);
            }
        }
    }

    /** Answers 503 to every request whose path starts with the prefix, until {@link #reset()}. */
    public static void makeUnavailable(String pathPrefix) {
        list("unavailable").add(pathPrefix);
    }

    /** Makes every path available again and forgets what was recorded. */
    public static void reset() {
        for (String key : new String[] {"unavailable", "requests", "subscriptions", "tweets", "trackerHits"}) {
            list(key).clear();
        }
    }

    /** Each request as "METHOD scheme://host/path?query", in order. */
    public static List<String> requests() {
        return new ArrayList<String>(list("requests"));
    }

    /** The registration ids the app subscribed with (PUT /v1/users/{id}/subscribe). */
    public static List<String> subscriptions() {
        return new ArrayList<String>(list("subscriptions"));
    }

    /** The texts of the statuses posted to statuses/update.json. */
    public static List<String> tweets() {
        return new ArrayList<String>(list("tweets"));
    }

    /** The tracker keys of the tracker-pixel requests. */
    public static List<String> trackerHits() {
        return new ArrayList<String>(list("trackerHits"));
    }

    @SuppressWarnings("unchecked")
    static List<String> list(String key) {
        return (List<String>) STATE.computeIfAbsent(key, k -> new CopyOnWriteArrayList<String>());
    }

    static boolean isUnavailable(String path) {
        for (String prefix : list("unavailable")) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The names of the hosts file, which the certificate covers. */
    private static Set<String> hostNames() throws IOException {
        Set<String> names = new LinkedHashSet<String>();
        String file = System.getProperty("jdk.net.hosts.file");
        if (file == null) {
            throw new IllegalStateException("run with -Djdk.net.hosts.file=stubs/server/hosts");
        }
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) {
                names.add(words[i]);
            }
        }
        return names;
    }

    /**
     * Makes a key pair and self-signed certificate for the host names with keytool, writes the
     * certificate to the trust store the JVM was told to trust, and returns the server's context.
     */
    private static SSLContext makeTls(Set<String> hosts) throws Exception {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        if (trustStore == null) {
            throw new IllegalStateException("run with -Djavax.net.ssl.trustStore=target/stubs-trust.p12");
        }
        File trust = new File(trustStore);
        File keys = new File(trust.getParentFile(), "stubs-keys.p12");
        trust.getParentFile().mkdirs();
        keys.delete();
        StringBuilder san = new StringBuilder();
        for (String h : hosts) {
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(h);
        }
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stubs", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-in servers",
                "-ext", san.toString(), "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, password);
        }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("stubs", ks.getCertificate("stubs"));
        try (OutputStream o = new FileOutputStream(trust)) {
            ts.store(o, password);
        }

        // The JDK's own provider, whatever providers a sandbox has put first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Sends each request to the API its host belongs to; records it; answers errors plainly. */
    private static final class Router implements com.sun.net.httpserver.HttpHandler {
        private final NewsApi news;
        private final TwitterApi twitter;

        Router(NewsApi news, TwitterApi twitter) {
            this.news = news;
            this.twitter = twitter;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
                String path = ex.getRequestURI().getRawPath();
                String query = ex.getRequestURI().getRawQuery();
                list("requests").add(ex.getRequestMethod() + " " + (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http")
                        + "://" + host + path + (query == null ? "" : "?" + query));
                if (isUnavailable(path)) {
                    Reply.text(ex, 503, "Service unavailable");
                } else if (host.equals("api.twitter.com")) {
                    twitter.handle(ex, path);
                } else {
                    news.handle(ex, host, path);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure inside TwitterApi is answered here as plain text, while Twitter sends
                // its errors in its JSON errors form.
                Reply.text(ex, 500, "Internal error: " + e);
            } finally {
                ex.close();
            }
        }
    }
}
