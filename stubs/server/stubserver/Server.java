// Stands in for the app's backend (not the real one; written from the app's own calls). One process serves:
//  - the REST API under /api/ (Store), Google Directions under /maps/api/directions/, uploaded files under
//    /uploads/, the website's /{lang}/policy and /{lang}/terms pages, all on <port> (JDK HttpServer);
//  - the socket.io relay (Relay) on <port + 1>.
// Start: java stubserver.Server [port]   (port also from -Dhessati.port, default 8099)
// The app goes to it when started with -Dhessati.server=http://127.0.0.1:<port> (api/basic/BaseApi).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Server {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    final Store store;
    final Relay relay;
    final HttpServer http;
    final ExecutorService pool = Executors.newFixedThreadPool(4);
    /** The REST port; socket.io listens on port + 1. */
    public final int port;

    public static void main(String[] args) throws IOException {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("hessati.port", 8099));
        log("REST on http://127.0.0.1:" + s.port + "/api/, socket.io on port " + (s.port + 1)
                + "; start the app with -Dhessati.server=http://127.0.0.1:" + s.port);
    }

    /** Starts the server (port 0 = any free port; socket.io then takes the next one). */
    public static Server start(int port) throws IOException {
        for (int tries = 1; ; tries++)
            try {
                return new Server(port);
            } catch (Exception e) { // with port 0 the next port may be taken: try other ports
                if (port != 0 || tries == 5) throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
    }

    private Server(int port) throws IOException {
        store = new Store(loadSeed());
        http = HttpServer.create(new InetSocketAddress(port), 0);
        this.port = http.getAddress().getPort();
        try {
            relay = new Relay(store, this.port + 1);
        } catch (Throwable e) { // also netty's bind error
            http.stop(0);
            throw e;
        }
        store.relay = relay;
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        relay.stop();
    }

    // ---------------------------------------------------------------- for tests only (no HTTP route reaches these)

    /** The code last sent to this phone (sign-in or phone change), as the log shows it; null if none is pending. */
    public String codeFor(String phone) {
        synchronized (store) {
            for (String purpose : new String[]{"login", "change"}) {
                Store.Code c = store.codes.get(purpose + ":" + Store.digits(phone));
                if (c != null) return c.code;
            }
            return null;
        }
    }

    /** The gateway approves a card checkout (payment or card registration); until then it stays unpaid. */
    public void approveCheckout(String checkoutId) {
        synchronized (store) {
            Store.Checkout c = store.checkouts.get(checkoutId);
            if (c == null) throw new IllegalArgumentException("no checkout " + checkoutId);
            c.paid = true;
        }
    }

    /** The gateway approves the next recurring charge of this stored card; otherwise it declines it. */
    public void approveRecurring(String paymentMethodId) {
        synchronized (store) { store.approvedCharges.add(Store.parseInt(paymentMethodId)); }
    }

    /** The last push for the user of this phone as FCM data (notify_type, title, body, additional_data), or null. */
    public Map<String, String> lastPush(String phone) {
        synchronized (store) {
            Integer id = store.byPhone.get(Store.digits(phone));
            for (int i = store.notes.size() - 1; id != null && i >= 0; i--) {
                Store.Note n = store.notes.get(i);
                if (n.user == id) return Store.stringMap("notify_type", n.type, "title", n.title, "body", n.body, "additional_data", n.extra);
            }
            return null;
        }
    }

    /** Whether a new order would reach this teacher now: he is online and his socket has told the server who he is. */
    public boolean reachable(String phone) {
        synchronized (store) {
            Integer id = store.byPhone.get(Store.digits(phone));
            return id != null && store.users.get(id).online && store.relay.connected(id);
        }
    }

    /** The FCM token this user's device stored through auth/save_fcm_token, or null. */
    public String fcmToken(String phone) {
        synchronized (store) {
            Integer id = store.byPhone.get(Store.digits(phone));
            return store.fcm.values().stream().filter(t -> String.valueOf(id).equals(t.get("user_id")))
                    .map(t -> t.get("token")).reduce((a, b) -> b).orElse(null);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req r = read(ex);
            byte[] out = null;
            String type = "application/json; charset=utf-8";
            Object res = null;
            if (path.startsWith("/api/")) synchronized (store) { res = store.call(path.substring(5).replaceAll("/+$", ""), r); }
            else if (path.startsWith("/maps/api/directions/")) res = directions(r);
            else if (path.startsWith("/uploads/")) {
                synchronized (store) { out = store.uploads.get(path.substring(9)); }
                type = "image/jpeg";
            } else if (path.matches("/[a-z]{2}/(policy|terms)")) {
                String lang = path.substring(1, 3), page = path.substring(4);
                out = ("<html><body><h1>" + page + "</h1><p>" + store.text(page, lang) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
            if (res != null) out = GSON.toJson(res).getBytes(StandardCharsets.UTF_8);
            int code = out == null ? 404 : 200;
            if (out == null) out = GSON.toJson(Store.map("message", "error", "errors", Store.map("global", "not_found"))).getBytes(StandardCharsets.UTF_8);
            log(ex.getRequestMethod() + " " + path + " -> " + code);
            ex.getResponseHeaders().set("Content-Type", type);
            // Every app call makes its own HTTP client: closing each connection keeps them from piling up.
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Throwable t) {
            t.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Google Directions' answer for two points: one straight leg, its duration from the distance at the seed's speed. */
    Map<String, Object> directions(Req r) {
        double[] a = latLng(r.p("origin")), b = latLng(r.p("destination"));
        if (a == null || b == null) return Store.map("status", "INVALID_REQUEST", "routes", new ArrayList<>());
        double km = Store.km(a, b);
        long secs = Math.round(km * 3600 / store.set("speed_kmh"));
        Map<String, Object> dur = Store.map("value", secs, "text", Math.max(1, secs / 60) + " mins"),
                dist = Store.map("value", Math.round(km * 1000), "text", String.format(Locale.ENGLISH, "%.1f km", km)),
                from = Store.map("lat", a[0], "lng", a[1]), to = Store.map("lat", b[0], "lng", b[1]);
        String line = polyline(a, b);
        Map<String, Object> step = Store.map("distance", dist, "duration", dur, "start_location", from, "end_location", to,
                "polyline", Store.map("points", line), "travel_mode", "DRIVING");
        Map<String, Object> leg = Store.map("distance", dist, "duration", dur, "start_location", from, "end_location", to,
                "steps", Collections.singletonList(step));
        return Store.map("status", "OK", "routes", Collections.singletonList(
                Store.map("legs", Collections.singletonList(leg), "overview_polyline", Store.map("points", line), "summary", "")));
    }

    static double[] latLng(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        Double a = p.length == 2 ? Store.parseDouble(p[0]) : null, b = p.length == 2 ? Store.parseDouble(p[1]) : null;
        return a == null || b == null ? null : new double[]{a, b};
    }

    /** Google's encoded polyline format. */
    static String polyline(double[]... points) {
        StringBuilder b = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) b.append((char) ((0x20 | (v & 0x1f)) + 63));
                b.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return b.toString();
    }

    /** One request: query, form, JSON and multipart fields as text parameters, uploaded files, headers. */
    static final class Req {
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();

        String p(String key) { List<String> v = params.get(key); return v == null || v.isEmpty() ? null : v.get(0); }
        List<String> all(String key) { return params.getOrDefault(key, Collections.emptyList()); }
        String header(String key) { return headers.get(key.toLowerCase(Locale.ENGLISH)); }
        String token() { String a = header("authorization"); return a == null ? "" : a.replaceFirst("(?i)^bearer\\s*", "").trim(); }
        String base() { return "http://" + header("host"); }
        void add(String key, String value) { params.computeIfAbsent(key, k -> new ArrayList<>()).add(value); }
    }

    static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ENGLISH), v.get(0)));
        form(r, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = r.header("content-type") == null ? "" : r.header("content-type");
        if (type.startsWith("application/x-www-form-urlencoded")) form(r, new String(body, StandardCharsets.UTF_8));
        else if (type.startsWith("multipart/")) multipart(r, body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        else if (body.length > 0) {
            JsonElement j = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (j.isJsonObject()) for (Map.Entry<String, JsonElement> e : j.getAsJsonObject().entrySet())
                r.add(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        return r;
    }

    static void form(Req r, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            r.add(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static void multipart(Req r, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\""), file = Pattern.compile("filename=\"");
        for (int at = indexOf(body, delim, 0); at >= 0; ) {
            int start = at + delim.length + 2, next = indexOf(body, delim, start);
            if (next < 0 || body[at + delim.length] == '-') break;
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, next - 2);
            Matcher m = name.matcher(headers);
            if (m.find()) {
                if (file.matcher(headers).find()) r.files.put(m.group(1), content);
                else r.add(m.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static JsonObject loadSeed() throws IOException {
        String path = System.getProperty("hessati.seed");
        InputStream in = path != null ? new FileInputStream(path) : Server.class.getResourceAsStream("seed.json");
        if (in == null) in = new FileInputStream("stubs/server/stubserver/seed.json");
        try (Reader rd = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(rd).getAsJsonObject();
        }
    }

    static void log(String line) {
        System.out.println("[stub-server] " + line);
        System.out.flush();
    }
}
