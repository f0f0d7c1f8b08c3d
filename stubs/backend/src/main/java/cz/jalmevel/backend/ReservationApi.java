/*
 * Stand-in for the reservation part of the city-guide app's backend: venue detail (public, or
 * signed in with the resident and organization price tiers), the signed-in user's organizations
 * and the bookable slots of a venue. Backend registers it; sign-in and organizations are Backend's.
 * Data: the venues, bookings and residents of backend-data.json. Bookings give a day as
 * "day_offset" (days from today), so the data stays current. Slots are computed for today and the
 * next six days in the machine's time zone, from the venue's weekly availability, step and bookings.
 */
package cz.jalmevel.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static cz.jalmevel.backend.Backend.baseUrl;
import static cz.jalmevel.backend.Backend.body;
import static cz.jalmevel.backend.Backend.find;
import static cz.jalmevel.backend.Backend.found;
import static cz.jalmevel.backend.Backend.guard;
import static cz.jalmevel.backend.Backend.list;
import static cz.jalmevel.backend.Backend.map;
import static cz.jalmevel.backend.Backend.organizationOf;
import static cz.jalmevel.backend.Backend.query;
import static cz.jalmevel.backend.Backend.segments;
import static cz.jalmevel.backend.Backend.send;
import static cz.jalmevel.backend.Backend.wire;

public final class ReservationApi {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final Backend backend;

    private ReservationApi(Backend backend) {
        this.backend = backend;
    }

    /** Adds the reservation routes to [server]; called by Backend before it starts. */
    static void register(HttpServer server, Backend backend) {
        ReservationApi api = new ReservationApi(backend);
        server.createContext("/api/v1/public/reservation/", guard(ex -> api.route(ex, null)));
        // More specific than Backend's /api/v1/nia/ context, so these requests come here.
        server.createContext("/api/v1/nia/reservation/", guard(ex -> {
            Map<String, Object> user = backend.signedInUser(ex);
            if (user != null) api.route(ex, user);
        }));
    }

    /** [user] is null on the public routes. */
    private void route(HttpExchange ex, Map<String, Object> user) throws IOException {
        // organizations, or venues/{id}[/pickable_cells]
        String[] path = segments(ex);
        if (path[0].equals("organizations")) {
            send(ex, 200, body("organizations", backend.organizations(user)));
        } else {
            Map<String, Object> venue = found(ex, backend.data.get("venues"), path[1], "Rezervační místo");
            if (venue == null) return;
            Map<String, Object> price = displayedPrice(venue, user, query(ex, "organization_id"));
            if (path.length == 2) {
                send(ex, 200, Map.of("body", detail(venue, price, baseUrl(ex))));
            } else {
                send(ex, 200, body("pickable_cells", slots(venue, price)));
            }
        }
    }

    // --- Rules ---

    /**
     * The organization tier for a representative asking for their organization, else the resident
     * tier for a resident, else the public one; a tier the venue does not price falls back to public.
     */
    private Map<String, Object> displayedPrice(Map<String, Object> venue, Map<String, Object> user, String organizationId) {
        String tier = "public";
        if (user != null && organizationOf(user, organizationId) != null) {
            tier = "organization";
        } else if (user != null && list(backend.data.get("residents")).contains(user.get("id"))) {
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
                    cell.put("date", date.toString());
                    cell.put("start_at", start.format(TIMESTAMP));
                    cell.put("end_at", start.plusMinutes(step).format(TIMESTAMP));
                    cell.put("is_pickable", reason == null);
                    if (reason != null) cell.put("unavailable_reason", reason);
                    cell.put("price", money(price));
                    out.add(cell);
                }
            }
        }
        return out;
    }

    private boolean booked(Map<String, Object> venue, int offset, LocalTime from) {
        for (Object entry : list(backend.data.get("bookings"))) {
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
        out.put("reservation_venue", wire(venue, base, "prices", "availability"));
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
}
