// Stand-in for the rental API server that the driver app talks to through Retrofit
// (base URL http://host:port/rental-api/; see RentalAPI and SlackAPI in the app).
// It serves the three calls the app makes, keeps and prints every request it receives,
// and answers the version check from its own data (set by options or setVersions).
//
// Run:  java stubs/servers/standin/server/RentalApiServer.java <port> [--appstore-version N] [--driver-version N]
// Tests: RentalApiServer s = RentalApiServer.start(0); ... s.getPort(); s.received(); s.stop();
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public final class RentalApiServer {
    public static final String BASE = "/rental-api/";

    /** One request as received: raw query (null when absent), headers by case-insensitive name, body text. */
    public record Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + oneLine(body));
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Request> received = new ArrayList<>();
    private volatile int appstoreVersionCode;
    private volatile int driverVersionCode;

    private RentalApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 at the given port (0 = any free port). Versions default to 0, so every app is current. */
    public static RentalApiServer start(int port) throws IOException {
        RentalApiServer s = new RentalApiServer(port);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/rental-api/ , the app's Retrofit base URL for this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** What GET v2/systems/infos/summary/ answers from now on. The app compares driverVersionCode with its own version code. */
    public void setVersions(int appstoreVersionCode, int driverVersionCode) {
        this.appstoreVersionCode = appstoreVersionCode;
        this.driverVersionCode = driverVersionCode;
    }

    /** Every request received so far, oldest first. */
    public synchronized List<Request> received() {
        return new ArrayList<>(received);
    }

    /** The requests received so far whose path ends with the given text (e.g. "v2/slack/send"). */
    public synchronized List<Request> received(String pathEnd) {
        List<Request> out = new ArrayList<>();
        for (Request r : received) if (r.path().endsWith(pathEnd)) out.add(r);
        return out;
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    /** Waits up to timeoutMs for a received request that matches; returns it, or null on time-out. */
    public synchronized Request await(Predicate<Request> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Request r : received) if (match.test(r)) return r;
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(ex.getRequestHeaders());
            Request r = new Request(method, path, ex.getRequestURI().getRawQuery(), headers, body);
            synchronized (this) {
                received.add(r);
                notifyAll();
            }
            System.out.println("[rental-api] " + r);

            String route = path.startsWith(BASE) ? path.substring(BASE.length()) : null;
            if ("v2/systems/infos/summary/".equals(route)) {
                if (!method.equals("GET")) { send(ex, 405, "{}"); return; }
                send(ex, 200, "{\"appstoreVersionCode\":" + appstoreVersionCode
                        + ",\"driverVersionCode\":" + driverVersionCode + "}");
            } else if ("v2/accounts/location/trace".equals(route) || "v2/slack/send".equals(route)) {
                // Both callers take Call<Void>: only the status counts.
                if (!method.equals("POST")) { send(ex, 405, "{}"); return; }
                send(ex, 200, "{}");
            } else {
                send(ex, 404, "{}");
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String oneLine(String s) {
        return s.replace("\r", "\\r").replace("\n", "\\n");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: RentalApiServer <port> [--appstore-version N] [--driver-version N]");
            System.exit(2);
        }
        int appstore = 0, driver = 0;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--appstore-version" -> appstore = Integer.parseInt(args[++i]);
                case "--driver-version" -> driver = Integer.parseInt(args[++i]);
                default -> { System.err.println("unknown option " + args[i]); System.exit(2); }
            }
        }
        RentalApiServer s = start(Integer.parseInt(args[0]));
        s.setVersions(appstore, driver);
        System.out.println("[rental-api] listening on " + s.baseUrl()
                + " (appstoreVersionCode " + appstore + ", driverVersionCode " + driver + ")");
    }
}
