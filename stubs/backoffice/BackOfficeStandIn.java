/*
 * Stand-in for the back office the till talks to over HTTP (com.evvador.http.MyHttpConnection): a
 * small working server on the loopback address, plain JDK (com.sun.net.httpserver) with its own
 * JSON helper. It keeps in memory what the till sends (accounts, tickets, services, notes, clients,
 * orders, bookings, products, rubrics, filters...) and answers every query from what it keeps,
 * starting from a seed file.
 *
 * Start: from a test, new BackOfficeStandIn(0, new File("stubs/backoffice/seed.json")).start(),
 * then System.setProperty("evvador.api.url", server.getBaseUrl()); stop() at the end. Port 0 takes
 * a free port (getPort() tells which). By hand, after the Maven build:
 *     java -cp target/classes backoffice.BackOfficeStandIn [--port 8080] [--seed stubs/backoffice/seed.json]
 *
 * Protocol (as MyHttpConnection speaks it): GET parameters in the query string, other verbs a JSON
 * body; headers X-Login (the account mail) on every call and X-Device-Id (the Android id) on the
 * calls made for this device. Replies are JSON objects: "code" above 0 when accepted, 0 or below
 * with a "message" key when refused; data in "object" (one item) or "list"; "date" is the server
 * time. Every call but /login and /register needs an X-Login the stand-in knows.
 *
 * Sign-in: /register stores mail and password, /login checks them (unknown mail -2, wrong password
 * -1), /logout ends the device's session. The account they return is the one of the seed, or for a
 * new mail a copy of the seed's "account_template" setting; it never grants anything: the
 * stand-in forces activate 0, the licence level "none", no options and an expiration already
 * passed on every account it creates, and no call changes those fields.
 *
 * Seed file (JSON): {
 *   "accounts": [{"mail", "password", "account": {the account object of /account}}],
 *   "settings": {"account_template": {...}, "country": {...}, "asset_settings": {...},
 *                "accountant_banks": [...], "TAX_GROUPING_PROCESSING_FEES": id, ...},
 *   "tables": {"points_of_sale": [...], "devices": [...], "sale_methods": [...], "taxes": [...],
 *              "tax_groupings": [...], "rubrics": [...], "products": [...], "payment_means": [...],
 *              "user_logs": [...], "profiles": [...], ...}
 * } with each item in the form the till reads it (see seed.json).
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackOfficeStandIn {

    /** One handler: the reply object, or null when the path is not known. */
    interface Route {
        Map<String, Object> handle(Call call);
    }

    public static final String DEFAULT_SEED = "stubs/backoffice/seed.json";

    private final int requestedPort;
    private final File seedFile;
    private final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private final Sales sales;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param port     the port to listen on, 0 for any free one
     * @param seedFile the seed JSON (see the top of this file); null starts empty
     */
    public BackOfficeStandIn(int port, File seedFile) {
        this.requestedPort = port;
        this.seedFile = seedFile;
        new SignIn(store).register(routes);
        new Catalog(store).register(routes);
        new Customers(store).register(routes);
        sales = new Sales(store);
        sales.register(routes);
    }

    public BackOfficeStandIn(int port, String seedFile) {
        this(port, seedFile == null ? null : new File(seedFile));
    }

    /**
     * Loads the seed and starts listening on 127.0.0.1.
     *
     * @throws IOException when the seed cannot be read or the port is taken
     */
    public synchronized BackOfficeStandIn start() throws IOException {
        if (server != null)
            return this;
        if (seedFile != null) {
            String text = new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8);
            synchronized (store) {
                store.load(Json.parseObject(text));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** The value for the system property evvador.api.url, e.g. "http://127.0.0.1:8080". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** What the stand-in holds, for a test that checks what the till sent. Lock it while reading. */
    public Store getStore() {
        return store;
    }

    // ------------------------------------------------------------------ HTTP

    private void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> reply = null;
        byte[] raw = null;
        String rawType = null;
        try {
            Call call = read(exchange);
            if (call.is("GET") && (call.seg(0).equals("files") || call.seg(0).equals("documents"))) {
                // Links handed out to the till (pictures, printable pages), opened without headers.
                synchronized (store) {
                    if (call.seg(0).equals("files")) {
                        Map<String, Object> file = store.get("files", call.segId(1));
                        if (file != null && file.get("bytes") instanceof byte[]) {
                            raw = (byte[]) file.get("bytes");
                            rawType = Json.str(file, "mime", "application/octet-stream");
                        }
                    } else {
                        String page = call.seg(1).equals("tickets") ? sales.ticketPage(call.segId(2))
                                : call.seg(1).equals("agenda") ? "<html><body><h1>Agenda</h1></body></html>" : null;
                        if (page != null) {
                            raw = page.getBytes(StandardCharsets.UTF_8);
                            rawType = "text/html; charset=utf-8";
                        }
                    }
                }
                if (raw == null) {
                    status = 404;
                    reply = Call.refused(-404, "not_found");
                }
            } else {
                synchronized (store) {
                    reply = dispatch(call);
                }
                if (reply == null) {
                    status = 404;
                    reply = Call.refused(-404, "unknown_path");
                }
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            reply = Call.refused(-400, "bad_request");
        } catch (RuntimeException e) {
            status = 500;
            reply = Call.refused(-500, "server_error: " + e);
        }
        byte[] out = raw != null ? raw : Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", raw != null ? rawType : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> dispatch(Call call) {
        String first = call.seg(0);
        if (!first.equals("login") && !first.equals("register") && store.account(call.login) == null)
            return Call.refused(-1, "unknown_login");
        // /general|payments|taxes|top_products/statistics
        Route route = call.size() == 2 && call.seg(1).equals("statistics") ? routes.get("statistics") : routes.get(first);
        return route == null ? null : route.handle(call);
    }

    private Call read(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        List<String> path = new ArrayList<>();
        for (String s : exchange.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty())
                path.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(key, value);
            }
        }
        if (body.length > 0 && (contentType == null || !contentType.startsWith("multipart/"))) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            } else {
                params.putAll(Json.parseObject(text));
            }
        }
        return new Call(method, path, params,
                exchange.getRequestHeaders().getFirst("X-Login"),
                exchange.getRequestHeaders().getFirst("X-Device-Id"),
                contentType, body, "http://127.0.0.1:" + exchange.getLocalAddress().getPort());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ manual start

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String seed = DEFAULT_SEED;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length)
                port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--seed") && i + 1 < args.length)
                seed = args[++i];
            else {
                System.err.println("usage: BackOfficeStandIn [--port N] [--seed FILE]");
                System.exit(2);
            }
        }
        BackOfficeStandIn standIn = new BackOfficeStandIn(port, seed).start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("back office stand-in on " + standIn.getBaseUrl() + " (seed " + seed + ")");
        System.out.println("start the app with -Devvador.api.url=" + standIn.getBaseUrl());
    }
}
