package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own back end (and the outside hosts the code names literally): one small
 * server on this machine, HTTP on port 80 and TLS on port 443 with the key store kept beside this
 * folder. The JVM resolves the outside hosts to this machine through the hosts file beside it
 * (-Djdk.net.hosts.file; the server listens where "localhost" resolves there) and trusts the key store (-Djavax.net.ssl.trustStore). Each area of the
 * app registers its endpoints in its own class; they keep what they are sent and answer from it.
 */
public class BackEnd {
    /** One request: method, host, path, and the query and form fields (multipart files as bytes). */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> form = new LinkedHashMap<>();
        public Map<String, byte[]> files = new LinkedHashMap<>();
        public Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        /** A field from the form, else from the query, else "". */
        public String get(String name) {
            String v = form.get(name);
            if (v == null) v = query.get(name);
            return v == null ? "" : v;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An endpoint's answer; text is sent as UTF-8 unless bytes are given. */
    public static class Response {
        public int status = 200;
        public String contentType = "text/plain; charset=utf-8";
        public byte[] bytes;
        public Map<String, String> headers = new LinkedHashMap<>();

        public Response(String text) {
            this.bytes = text.getBytes(StandardCharsets.UTF_8);
        }

        public Response(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static final String KEY = "stubs.backend.BackEnd";
    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** Every request served, oldest first, for tests to read what the app sent. */
    public static final List<Request> log = Collections.synchronizedList(new ArrayList<>());

    /**
     * Routes a path (on any host) to a handler; a later route for the same path replaces it. A path
     * ending in "/" also serves every path below it that has no route of its own.
     */
    public static void route(String path, Handler handler) {
        routes.put(path, handler);
        Object running = System.getProperties().get(KEY);
        if (running != null) {
            ((Map<String, Handler>) running).put(path, handler);
        }
    }

    /**
     * Starts the server once per JVM, registers every area's endpoints and points the app's host
     * settings at this machine. Robolectric may load this class more than once; the routes of the
     * newest copy answer.
     */
    public static synchronized void ensureStarted() throws Exception {
        routes.clear();
        log.clear();
        register();
        pointHostsHere();
        Object running = System.getProperties().get(KEY);
        if (running != null) {
            // Another class loader's copy is serving: hand it this copy's routes.
            ((Map<String, Handler>) running).clear();
            ((Map<String, Handler>) running).putAll(routes);
            return;
        }
        Map<String, Handler> served = new ConcurrentHashMap<>(routes);
        System.getProperties().put(KEY, served);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 80), 0);
        http.createContext("/", exchange -> serve(exchange, served));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", exchange -> serve(exchange, served));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    private static void register() {
        Store.reset();
        MainEndpoints.register();
        SearchEndpoints.register();
        ListingEndpoints.register();
        PostingEndpoints.register();
        AccountEndpoints.register();
        StoryEndpoints.register();
        MapEndpoints.register();
        PaidEndpoints.register();
        OtherEndpoints.register();
    }

    /** Sets every static String field named like "...Host" or "...Hosts" (a list) of the app's host holders to localhost. */
    private static void pointHostsHere() throws Exception {
        for (String holder : new String[] {"app.core.AppUtils", "talmelia.pro.library.commons.AppGlobals"}) {
            Class<?> cls = Class.forName(holder, true, Thread.currentThread().getContextClassLoader());
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && f.getType() == String.class && f.getName().matches(".*Hosts?")) {
                    f.setAccessible(true);
                    f.set(null, "localhost");
                }
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/backend.p12"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void serve(HttpExchange exchange, Map<String, Handler> served) {
        try {
            Request r = read(exchange);
            log.add(r);
            Handler h = served.get(r.path);
            int longest = 0;
            for (Map.Entry<String, Handler> e : h == null ? served.entrySet() : Collections.<Map.Entry<String, Handler>>emptySet()) {
                // A route ending in "/" also serves the paths below it, the longest first.
                String k = e.getKey();
                if (k.endsWith("/") && r.path.startsWith(k) && k.length() > longest) {
                    h = e.getValue();
                    longest = k.length();
                }
            }
            Object answer = h == null ? new Response(404, "text/plain", ("no endpoint " + r.path).getBytes(StandardCharsets.UTF_8)) : h.handle(r);
            Response out = answer instanceof Response ? (Response) answer : new Response(String.valueOf(answer));
            exchange.getResponseHeaders().set("Content-Type", out.contentType);
            for (Map.Entry<String, String> e : out.headers.entrySet()) {
                exchange.getResponseHeaders().add(e.getKey(), e.getValue());
            }
            exchange.sendResponseHeaders(out.status, out.bytes.length == 0 ? -1 : out.bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out.bytes);
            }
        } catch (Exception e) {
            try {
                byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, msg.length);
                exchange.getResponseBody().write(msg);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static Request read(HttpExchange exchange) throws Exception {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.host = exchange.getRequestHeaders().getFirst("Host");
        r.path = exchange.getRequestURI().getRawPath();
        exchange.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
        parseFields(exchange.getRequestURI().getRawQuery(), r.query);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(buf);
        r.body = buf.toByteArray();
        String type = r.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(r, type.substring(type.indexOf("boundary=") + 9));
        } else if (r.body.length > 0) {
            parseFields(r.bodyText(), r.form);
        }
        return r;
    }

    private static void parseFields(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void parseMultipart(Request r, String boundary) {
        String text = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            int n = head.indexOf("name=\"");
            if (n < 0) continue;
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                r.files.put(name, bytes);
            } else {
                r.form.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
