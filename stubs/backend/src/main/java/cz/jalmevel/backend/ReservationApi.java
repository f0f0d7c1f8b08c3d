/*
 * Stand-in for the reservation part of the city-guide app's backend: venue detail (public, or
 * signed in with the resident and organization price tiers), the signed-in user's organizations
 * and the bookable slots of a venue. Backend registers it by reflection.
 * Data: reservation-data.json on the class path. Its bookings give a day as "day_offset" (days
 * from today), so the data stays current. Slots are computed for today and the next six days in
 * the machine's time zone, from the venue's weekly availability, step and bookings.
 */
package cz.jalmevel.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static cz.jalmevel.backend.Backend.JSON;
import static cz.jalmevel.backend.Backend.baseUrl;
import static cz.jalmevel.backend.Backend.find;
import static cz.jalmevel.backend.Backend.list;
import static cz.jalmevel.backend.Backend.map;
import static cz.jalmevel.backend.Backend.query;
import static cz.jalmevel.backend.Backend.send;
import static cz.jalmevel.backend.Backend.sendError;

public final class ReservationApi {
    private static final String PUBLIC = "/api/v1/public/reservation/";
    private static final String SIGNED_IN = "/api/v1/nia/reservation/";
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final Map<String, Object> data;

    private ReservationApi() throws IOException {
        try (InputStream in = ReservationApi.class.getResourceAsStream("/reservation-data.json")) {
            data = map(JSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** Adds the reservation routes to [server]; called by Backend before it starts. */
    public static void register(HttpServer server, Backend backend) throws IOException {
        ReservationApi api = new ReservationApi();
        server.createContext(PUBLIC, guard(ex -> api.route(ex, null)));
        // More specific than Backend's /api/v1/nia/ context, so these requests come here.
        server.createContext(SIGNED_IN, guard(ex -> {
            String userId = backend.userIdForToken(ex.getRequestHeaders().getFirst("Authorization"));
            if (userId == null) {
                sendError(ex, 401, "Nepřihlášeno", "Přihlášení vypršelo, přihlaste se znovu.");
            } else {
                api.route(ex, userId);
            }
        }));
    }

    /** [userId] is null on the public routes. */
    private void route(HttpExchange ex, String userId) throws IOException {
        String prefix = userId == null ? PUBLIC : SIGNED_IN;
        String[] path = ex.getRequestURI().getPath().substring(prefix.length()).split("/");
        if (!ex.getRequestMethod().equals("GET")) {
            sendError(ex, 405, "Nepodporováno", ex.getRequestMethod());
        } else if (userId != null && path.length == 1 && path[0].equals("organizations")) {
            send(ex, 200, Map.of("body", Map.of("organizations", organizations(userId))));
        } else if ((path.length == 2 || path.length == 3 && path[2].equals("pickable_cells")) && path[0].equals("venues")) {
            Map<String, Object> venue = find(list(data.get("venues")), "id", path[1]);
            if (venue == null) {
                sendError(ex, 404, "Místo nenalezeno", "Rezervační místo „" + path[1] + "“ neexistuje.");
                return;
            }
            Map<String, Object> price = displayedPrice(venue, userId, query(ex, "organization_id"));
            if (path.length == 2) {
                send(ex, 200, Map.of("body", detail(venue, price, baseUrl(ex))));
            } else {
                send(ex, 200, Map.of("body", Map.of("pickable_cells", slots(venue, price))));
            }
        } else {
            sendError(ex, 404, "Nenalezeno", ex.getRequestURI().getPath());
        }
    }

    // --- Rules ---

    /** Organizations that list the user among their members. */
    private List<Object> organizations(String userId) {
        List<Object> out = new ArrayList<>();
        for (Object entry : list(data.get("organizations"))) {
            if (list(map(entry).get("member_ids")).contains(userId)) {
                out.add(Map.of("id", map(entry).get("id"), "name", map(entry).get("name")));
            }
        }
        return out;
    }

    /**
     * The organization tier for a member asking for their organization, else the resident tier
     * for a resident, else the public one; a tier the venue does not price falls back to public.
     */
    private Map<String, Object> displayedPrice(Map<String, Object> venue, String userId, String organizationId) {
        String tier = "public";
        if (userId != null && organizationId != null
                && organizations(userId).stream().anyMatch(o -> organizationId.equals(map(o).get("id")))) {
            tier = "organization";
        } else if (userId != null && list(data.get("residents")).contains(userId)) {
            tier = "resident";
        }
        Map<String, Object> price = find(list(venue.get("prices")), "tier", tier);
        return price != null ? price : find(list(venue.get("prices")), "tier", "public");
    }

    /** Slots of today and the next six days; booked and past ones cannot be picked. */
    private List<Object> slots(Map<String, Object> venue, Map<String, Object> price) {
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zone);
        int step = ((Number) map(venue.get("reservation_rule")).get("step_minutes")).intValue();
        List<Object> out = new ArrayList<>();
        for (int offset = 0; offset < 7; offset++) {
            LocalDate date = now.toLocalDate().plusDays(offset);
            for (Object entry : list(venue.get("availability"))) {
                Map<String, Object> row = map(entry);
                if (((Number) row.get("day_of_week")).intValue() != date.getDayOfWeek().getValue() - 1) continue;
                LocalTime to = LocalTime.parse((String) row.get("time_to"));
                for (LocalTime from = LocalTime.parse((String) row.get("time_from"));
                     !from.plusMinutes(step).isAfter(to) && from.plusMinutes(step).isAfter(from);
                     from = from.plusMinutes(step)) {
                    ZonedDateTime start = date.atTime(from).atZone(zone);
                    String reason = booked(venue, offset, from) ? "booked" : start.isBefore(now) ? "past" : null;
                    Map<String, Object> cell = new LinkedHashMap<>();
                    cell.put("guid", venue.get("id") + "-" + date + "-" + from);
                    cell.put("venue_id", venue.get("id"));
                    cell.put("date", date.toString());
                    cell.put("start_at", start.format(TIMESTAMP));
                    cell.put("end_at", start.plusMinutes(step).format(TIMESTAMP));
                    cell.put("duration_minutes", step);
                    cell.put("is_pickable", reason == null);
                    cell.put("is_selected", false);
                    if (reason != null) cell.put("unavailable_reason", reason);
                    cell.put("price", money(price));
                    cell.put("amount", new BigDecimal(String.valueOf(price.get("price"))).setScale(2).toPlainString());
                    out.add(cell);
                }
            }
        }
        return out;
    }

    private boolean booked(Map<String, Object> venue, int offset, LocalTime from) {
        for (Object entry : list(data.get("bookings"))) {
            Map<String, Object> booking = map(entry);
            if (venue.get("id").equals(booking.get("venue_id"))
                    && ((Number) booking.get("day_offset")).intValue() == offset
                    && LocalTime.parse((String) booking.get("time_from")).equals(from)) {
                return true;
            }
        }
        return false;
    }

    // --- Wire shapes ---

    private Map<String, Object> detail(Map<String, Object> venue, Map<String, Object> displayed, String base) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> wire = new LinkedHashMap<>(venue);
        wire.remove("prices");
        wire.remove("availability");
        wire.put("text_blocks", JSON.toJson(venue.get("text_blocks")));
        List<Object> names = list(venue.get("images"));
        List<Object> images = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) images.add(Map.of("url", base + "images/" + names.get(i), "sort_index", i));
        wire.put("images", images);
        wire.put("thumbnail", Map.of("url", base + "images/" + venue.get("thumbnail"),
                "sort_index", Math.max(0, names.indexOf(venue.get("thumbnail")))));
        out.put("reservation_venue", wire);
        // The organization price is offered only to those who get it.
        List<Object> prices = new ArrayList<>();
        for (Object price : list(venue.get("prices"))) {
            if (!"organization".equals(map(price).get("tier")) || price == displayed) prices.add(price);
        }
        out.put("reservation_prices", prices);
        out.put("displayed_price_tier", displayed.get("tier"));
        out.put("reservation_availabilities", venue.get("availability"));
        return out;
    }

    /** "150 Kč" for 150 CZK. */
    private static String money(Map<String, Object> price) {
        String amount = new BigDecimal(String.valueOf(price.get("price"))).stripTrailingZeros().toPlainString();
        return amount + " " + ("CZK".equals(price.get("currency")) ? "Kč" : price.get("currency"));
    }

    /** A route that fails answers 500 instead of leaving the request open. */
    private static HttpHandler guard(HttpHandler handler) {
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
