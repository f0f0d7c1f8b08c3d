/*
 * Stand-in for the city-guide app's backend: waste yards (public and signed-in detail,
 * submissions, history), GDPR text, NIA registration, cards and user data, plus a stand-in for the
 * NIA sign-in. That sign-in is NOT a real sign-in service: POST /nia/login signs in the one test
 * identity of backend-data.json without asking anything. ReservationApi adds the reservation part.
 * Data: backend-data.json (also the reservation part's) and images/ on the class path. Sessions
 * and submissions are kept in memory and start afresh with every start().
 */
package cz.jalmevel.backend;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

public final class Backend {
    public static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);

    private static Backend running;

    public final HttpServer server;
    /** backend-data.json as maps and lists; users are updated in place. */
    public final Map<String, Object> data;
    private final Map<String, Map<String, Object>> tokens = new LinkedHashMap<>();
    private final Map<String, String> assertions = new LinkedHashMap<>();
    private int nextSubmission = 1;

    private Backend(int port) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend-data.json")) {
            data = map(JSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/public/waste/collection_yards/", guard(this::publicYard));
        server.createContext("/api/v1/public/nia/gdpr", guard(this::gdpr));
        server.createContext("/api/v1/public/nia/register", guard(this::register));
        server.createContext("/api/v1/nia/", guard(this::signedIn));
        server.createContext("/nia/login", guard(this::niaLogin));
        server.createContext("/images/", guard(this::image));
        ReservationApi.register(server, this);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1 at the given port, stopping one started before. */
    public static synchronized Backend start(int port) throws IOException {
        stop();
        running = new Backend(port);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** Port of backend.url in the app setting src/main/assets/cityguide.properties. */
    public static int port() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/cityguide.properties")) {
            settings.load(in);
        }
        return URI.create(settings.getProperty("backend.url")).getPort();
    }

    /** The user signed in with the request's "Bearer <token>"; else answers 401 and gives null. */
    Map<String, Object> signedInUser(HttpExchange ex) throws IOException {
        String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Map<String, Object> user = tokens.get(header.replaceFirst("^Bearer ", ""));
        if (user == null) sendError(ex, 401, "Nepřihlášeno", "Přihlášení vypršelo, přihlaste se znovu.");
        return user;
    }

    // --- Routes ---

    private void publicYard(HttpExchange ex) throws IOException {
        Map<String, Object> yard = yard(ex, segments(ex)[0]);
        if (yard == null) return;
        send(ex, 200, body("collection_yard", yardJson(yard, baseUrl(ex))));
    }

    private void gdpr(HttpExchange ex) throws IOException {
        send(ex, 200, body("gdpr_text_blocks", JSON.toJson(data.get("gdpr_text_blocks"))));
    }

    private void niaLogin(HttpExchange ex) throws IOException {
        String assertion = UUID.randomUUID().toString();
        assertions.put(assertion, (String) data.get("nia_identity"));
        send(ex, 200, Map.of("assertion", assertion));
    }

    private void register(HttpExchange ex) throws IOException {
        String subject = assertions.remove(String.valueOf(readJson(ex).get("assertion")));
        Map<String, Object> user = find(list(data.get("users")), "nia_subject", subject);
        if (user == null) {
            sendError(ex, 401, "Přihlášení se nezdařilo", "Identita NIA nebyla ověřena.");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("nia_user", userJson(user));
        out.put("jwt", Map.of("token", token));
        send(ex, 200, Map.of("body", out));
    }

    /** Everything under /api/v1/nia/ needs a known token. */
    private void signedIn(HttpExchange ex) throws IOException {
        Map<String, Object> user = signedInUser(ex);
        if (user == null) return;
        // cards, user, or waste/collection_yards/{id}[/waste_submissions]
        String[] path = segments(ex);
        if (path[0].equals("cards")) {
            send(ex, 200, body("cards", user.get("cards")));
        } else if (path[0].equals("user")) {
            Map<String, Object> changes = map(readJson(ex).get("nia_user"));
            for (String key : List.of("email", "phone_number")) {
                if (changes.get(key) != null) user.put(key, String.valueOf(changes.get(key)).trim());
            }
            send(ex, 200, body("nia_user", userJson(user)));
        } else {
            Map<String, Object> yard = yard(ex, path[2]);
            if (yard == null) return;
            String organizationId = organizationOf(user, query(ex, "organization_id"));
            if (path.length == 3) {
                yardDetail(ex, user, yard, organizationId);
            } else if (ex.getRequestMethod().equals("GET")) {
                history(ex, user, yard, organizationId);
            } else {
                submit(ex, user, yard, organizationId);
            }
        }
    }

    private void yardDetail(HttpExchange ex, Map<String, Object> user, Map<String, Object> yard, String organizationId)
            throws IOException {
        boolean canAccess = canAccess(user, yard, organizationId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("collection_yard", yardJson(yard, baseUrl(ex)));
        out.put("can_access", canAccess);
        // A person without a card is told how to get one.
        if (organizationId == null && !canAccess) {
            out.put("card", Map.of("warning", "Nemáte kartu sběrného dvora. Vyřídíte ji na obecním úřadě."));
        }
        out.put("limits", Map.of("allowed", withinLimit(user, yard, organizationId)));
        out.put("organization_representatives", organizations(user));
        Map<String, Object> current = prepared(user, yard, organizationId);
        if (current != null) out.put("waste_submission", submissionJson(current, yard));
        send(ex, 200, Map.of("body", out));
    }

    private void submit(HttpExchange ex, Map<String, Object> user, Map<String, Object> yard, String organizationId)
            throws IOException {
        Map<String, Object> request = map(readJson(ex).get("waste_submission"));
        // The prepared submission is updated, else a new one is prepared.
        Map<String, Object> submission = prepared(user, yard, organizationId);
        if (submission == null) {
            submission = new LinkedHashMap<>();
            submission.put("id", "ws-" + nextSubmission++);
            submission.put("user_id", user.get("id"));
            submission.put("yard_id", yard.get("id"));
            submission.put("organization_id", organizationId);
            submission.put("state", "prepared");
            submission.put("created", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            list(data.get("submissions")).add(submission);
        }
        submission.put("associated_license_plate", request.get("associated_license_plate"));
        submission.put("items", request.get("items"));
        send(ex, 200, body("waste_submission", submissionJson(submission, yard)));
    }

    private void history(HttpExchange ex, Map<String, Object> user, Map<String, Object> yard, String organizationId)
            throws IOException {
        List<Object> out = new ArrayList<>();
        submissions(user, yard, organizationId).stream()
                .sorted(Comparator.comparing((Map<String, Object> s) -> (String) s.get("created")).reversed())
                .forEach(s -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    double weight = 0;
                    for (Object entry : list(s.get("items"))) {
                        Map<String, Object> type = find(list(yard.get("waste_types")), "id", map(entry).get("waste_type_id"));
                        if ("kg".equals(map(type.get("waste_type_unit")).get("unit"))) {
                            weight += ((Number) map(entry).get("value")).doubleValue();
                        }
                    }
                    for (String key : List.of("id", "associated_license_plate", "state", "arrived_at", "created")) {
                        item.put(key, s.get(key));
                    }
                    item.put("total_weight", weight);
                    out.add(item);
                });
        send(ex, 200, body("waste_submissions_list", out));
    }

    private void image(HttpExchange ex) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/images/" + segments(ex)[0])) {
            byte[] bytes = in.readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // --- Rules computed from the data ---

    /** A person needs a waste card; an organization must be one the yard accepts. */
    private boolean canAccess(Map<String, Object> user, Map<String, Object> yard, String organizationId) {
        if (organizationId != null) return list(yard.get("organization_ids")).contains(organizationId);
        return list(user.get("cards")).stream().anyMatch(c -> "waste".equals(map(c).get("type")));
    }

    /** Fewer submissions this year than the yard's yearly limit. */
    private boolean withinLimit(Map<String, Object> user, Map<String, Object> yard, String organizationId) {
        String year = String.valueOf(Instant.now().atZone(ZoneOffset.UTC).getYear());
        long count = submissions(user, yard, organizationId).stream()
                .filter(s -> ((String) s.get("created")).startsWith(year)).count();
        return count < ((Number) yard.get("yearly_limit")).longValue();
    }

    private List<Map<String, Object>> submissions(Map<String, Object> user, Map<String, Object> yard, String organizationId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object entry : list(data.get("submissions"))) {
            Map<String, Object> s = map(entry);
            if (s.get("user_id").equals(user.get("id")) && s.get("yard_id").equals(yard.get("id"))
                    && Objects.equals(s.get("organization_id"), organizationId)) {
                out.add(s);
            }
        }
        return out;
    }

    private Map<String, Object> prepared(Map<String, Object> user, Map<String, Object> yard, String organizationId) {
        return submissions(user, yard, organizationId).stream()
                .filter(s -> "prepared".equals(s.get("state"))).findFirst().orElse(null);
    }

    /** The requested organization if the user represents it, else null (person). */
    static String organizationOf(Map<String, Object> user, String organizationId) {
        return list(user.get("organization_ids")).contains(organizationId) ? organizationId : null;
    }

    /** The organizations the user represents. */
    List<Object> organizations(Map<String, Object> user) {
        List<Object> out = new ArrayList<>();
        for (Object id : list(user.get("organization_ids"))) out.add(find(list(data.get("organizations")), "id", id));
        return out;
    }

    // --- Wire shapes ---

    private static Map<String, Object> yardJson(Map<String, Object> yard, String base) {
        return wire(yard, base, "organization_ids", "yearly_limit");
    }

    /**
     * A yard or venue as sent, without its [hidden] keys: text blocks as JSON text, the thumbnail
     * and images as URLs with their index among the images.
     */
    static Map<String, Object> wire(Map<String, Object> item, String base, String... hidden) {
        Map<String, Object> out = new LinkedHashMap<>(item);
        for (String key : hidden) out.remove(key);
        for (String key : List.of("text_blocks", "rules_text_blocks")) {
            if (item.get(key) != null) out.put(key, JSON.toJson(item.get(key)));
        }
        List<Object> names = list(item.get("images"));
        List<Object> images = new ArrayList<>();
        for (Object name : names) images.add(photo(base, names, name));
        out.put("images", images);
        out.put("thumbnail", photo(base, names, item.get("thumbnail")));
        return out;
    }

    private static Map<String, Object> photo(String base, List<Object> names, Object name) {
        return Map.of("url", base + "images/" + name, "sort_index", Math.max(0, names.indexOf(name)));
    }

    private Map<String, Object> submissionJson(Map<String, Object> submission, Map<String, Object> yard) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", submission.get("id"));
        List<Object> items = new ArrayList<>();
        for (Object entry : list(submission.get("items"))) {
            items.add(Map.of(
                    "waste_type", find(list(yard.get("waste_types")), "id", map(entry).get("waste_type_id")),
                    "value", map(entry).get("value")));
        }
        out.put("items", items);
        out.put("associated_license_plate", submission.get("associated_license_plate"));
        return out;
    }

    private static Map<String, Object> userJson(Map<String, Object> user) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : List.of("id", "email", "phone_number")) out.put(key, user.get(key));
        return out;
    }

    // --- Helpers, also for the reservation part ---

    private Map<String, Object> yard(HttpExchange ex, String id) throws IOException {
        return found(ex, data.get("collection_yards"), id, "Sběrný dvůr");
    }

    /** The item of [items] with the [id], else null after a 404 that names it as [what]. */
    static Map<String, Object> found(HttpExchange ex, Object items, String id, String what) throws IOException {
        Map<String, Object> item = find(list(items), "id", id);
        if (item == null) sendError(ex, 404, "Nenalezeno", what + " „" + id + "“ neexistuje.");
        return item;
    }

    public static Map<String, Object> find(List<Object> items, String key, Object value) {
        for (Object item : items) {
            if (value != null && value.equals(map(item).get(key))) return map(item);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object value) {
        return value == null ? new ArrayList<>() : (List<Object>) value;
    }

    static Map<String, Object> body(String key, Object value) {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put(key, value);
        return Map.of("body", inner);
    }

    public static Map<String, Object> readJson(HttpExchange ex) throws IOException {
        return map(JSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    }

    public static String query(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The request path after its context's path, split at "/". */
    static String[] segments(HttpExchange ex) {
        return ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length()).split("/");
    }

    public static String baseUrl(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
    }

    public static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = JSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Error answer in the shape {"error":{"title":…,"message":…}}. */
    public static void sendError(HttpExchange ex, int status, String title, String message) throws IOException {
        send(ex, status, Map.of("error", Map.of("title", title, "message", message)));
    }

    /** A route that fails answers 500 instead of leaving the request open. */
    static HttpHandler guard(HttpHandler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                sendError(ex, 500, "Chyba serveru", String.valueOf(e));
            } finally {
                ex.close();
            }
        };
    }
}
