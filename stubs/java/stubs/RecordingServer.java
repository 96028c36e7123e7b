// Stand-in for every server that the code names (ads configuration API, OTLP collector, analytics upload, receipt verifier and
// consume, remote config, push registration, age assurance, ad quality reports): one small recording HTTP server on a free localhost
// port (the JDK's com.sun.net.httpserver; https() serves TLS for code that only reaches https). The start and the tests give it, per path, how the server answers; it keeps each request.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RecordingServer {
    /** One request as the server got it; a gzip body is kept gunzipped. */
    public static final class Request {
        public final String method;
        public final String path;
        /** The raw query string, or null. */
        public final String query;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    /** How the server answers one request. */
    public static final class Response {
        public final int status;
        public final String body;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final HttpServer server;
    private final Map<String, Function<Request, Response>> routes = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    /** Starts the server on a free port of this machine's loopback address. */
    public RecordingServer() {
        this(false);
    }

    /**
     * Starts the server with TLS, for code that only reaches https servers: the JDK's keytool makes a self-signed
     * certificate for the loopback address, and this JVM's default trust store becomes that certificate.
     */
    public static RecordingServer https() {
        return new RecordingServer(true);
    }

    private RecordingServer(boolean tls) {
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            if (tls) {
                File store = File.createTempFile("recording-server", ".p12");
                store.delete();
                store.deleteOnExit();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                        "-dname", "CN=localhost", "-ext", "san=ip:" + address.getAddress().getHostAddress() + ",dns:localhost",
                        "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "recording")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(store)) {
                    keys.load(in, "recording".toCharArray());
                }
                KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                managers.init(keys, "recording".toCharArray());
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(managers.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(context));
                server = https;
                System.setProperty("javax.net.ssl.trustStore", store.getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", "recording");
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            } else {
                server = HttpServer.create(address, 0);
            }
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, without a trailing slash. */
    public String url() {
        return (server instanceof HttpsServer ? "https://" : "http://") + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Answers each request to the path (and the paths below it) with the status and body. */
    public RecordingServer route(String path, int status, String body) {
        return route(path, request -> new Response(status, body));
    }

    /** Answers each request to the path (and the paths below it) with what the function works out from it. */
    public RecordingServer route(String path, Function<Request, Response> answer) {
        routes.put(path, answer);
        return this;
    }

    /** Every request so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests so far whose path starts with the given one. */
    public synchronized List<Request> requests(String path) {
        List<Request> matching = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.startsWith(path)) {
                matching.add(request);
            }
        }
        return matching;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), String.join(",", values)));
        byte[] raw = exchange.getRequestBody().readAllBytes();
        InputStream in = new ByteArrayInputStream(raw);
        if ("gzip".equalsIgnoreCase(headers.get("content-encoding")) || raw.length > 1 && raw[0] == (byte) 0x1f && raw[1] == (byte) 0x8b) {
            in = new GZIPInputStream(in);
        }
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), headers, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        synchronized (this) {
            requests.add(request);
        }
        Function<Request, Response> answer = null;
        int longest = -1;
        for (Map.Entry<String, Function<Request, Response>> route : routes.entrySet()) {
            if (request.path.startsWith(route.getKey()) && route.getKey().length() > longest) {
                answer = route.getValue();
                longest = route.getKey().length();
            }
        }
        Response response = answer == null ? new Response(404, "") : answer.apply(request);
        byte[] body = response.body == null ? new byte[0] : response.body.getBytes(StandardCharsets.UTF_8);
        response.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
