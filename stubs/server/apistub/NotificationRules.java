// Stand-in for the app's web API (see ApiServer): the rules by which the server makes users' notifications from what happens,
// in the form the notifications screen (app.adapters.NotificationAdapter) and the notification service's poll read them.
// A new element reaches its author's subscribers and the followers of the place or shop it was added to, grouped into one
// unread row per author, place or shop (ids joined by "/", the count after "##"); a change, cancel or delete reaches those who
// saved the element; the owner hears of an expiry the element's state tells; the events of a calendar give their reminders
// from their dates and the stand-in's clock (ApiServer.clock).
package apistub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static apistub.ApiServer.map;
import static apistub.ApiServer.str;
import static apistub.ApiServer.toInt;

final class NotificationRules {
    private static final String SEP = "#-/-#";
    /** The calls that change an element: call, category, the motif sent to those who saved it. */
    private static final String[][] CHANGES = {
            {"edit_location_", "location", "modified"}, {"edit_service_product_", "location", "service_product_changed"},
            {"edit_location_business_hours_", "location", "business_hours_changed"}, {"edit_location_location_", "location", "delocated"},
            {"edit_location_main_media_", "location", "main_media_changed"}, {"add_location_more_image_", "location", "more_image_added"},
            {"customize_location_marker_", "location", "marker_changed"}, {"delete_location_", "location", "deleted"},
            {"edit_event_", "event", "modified"}, {"edit_event_date_", "event", "modified"}, {"edit_event_location_", "event", "delocated"},
            {"edit_event_main_media_", "event", "main_media_changed"}, {"add_event_more_image_", "event", "more_image_added"}, {"cancel_event_", "event", "canceled"},
            {"edit_opportunity_", "opportunity", "modified"}, {"edit_opportunity_location_", "opportunity", "delocated"},
            {"edit_opportunity_main_media_", "opportunity", "main_media_changed"}, {"add_opportunity_more_image_", "opportunity", "more_image_added"},
            {"customize_opportunity_marker_", "opportunity", "marker_changed"}, {"delete_opportunity_", "opportunity", "deleted"},
            {"edit_online_shop_", "online_shop", "modified"}, {"edit_online_shop_main_media_", "online_shop", "main_media_changed"},
            {"delete_online_shop_", "online_shop", "deleted"}};
    private final ApiServer server;

    NotificationRules(ApiServer server) { this.server = server; }

    /** After a call that an area answered with success: a change reaches the users who saved the element, but not the one who made it. */
    void after(String call, Map<String, String> p, Map<String, Object> user, Object answer) {
        if (!(answer instanceof List) || ((List<?>) answer).isEmpty() || !(((List<?>) answer).get(0) instanceof Map)
                || !"success".equals(((Map<?, ?>) ((List<?>) answer).get(0)).get("message"))) return;
        for (String[] c : CHANGES) {
            Map<String, Object> e = c[0].equals(call) ? server.element(c[1], toInt(p.get("id"))) : null;
            if (e == null) continue;
            for (int u : savers(e))
                if (u != toInt(user == null ? 0 : user.get("id")) && find(u, e, c[2], true) == null) tell(u, e, c[2], type(e));
        }
    }

    /** A new element: the author's subscribers, the followers of the place (or shop) it was added to. */
    void added(Map<String, Object> e) {
        String category = String.valueOf(e.get("category"));
        int author = toInt(e.get("author_id"));
        String id = String.valueOf(e.get("id"));
        if (category.equals("advertisment_spot") || category.equals("online_shop_product")) {
            boolean spot = category.equals("advertisment_spot"), place = spot && "place".equals(e.get("adder"));
            Map<String, Object> at = server.element(place ? "location" : "online_shop", toInt(e.get(spot ? "id_of_place_adder" : "id_of_online_shop_adder")));
            if (at == null) return;
            if (spot) group(place ? savers(at) : followers(at), author, at, place ? "new_place_advertisment_spot_added" : "new_online_shop_advertisment_spot_added",
                    id, type(at), "##" + at.get("id"), first(e.get("main_media")), String.valueOf(e.getOrDefault("advert_text", "")).split(SEP, -1)[0]);
            else group(followers(at), author, at, "new_product_added", String.valueOf(at.get("id")), title(e), "", first(e.get("image")), title(e));
            return;
        }
        Map<String, Object> by = server.userById(author);
        Object avatar = by.getOrDefault("user_avatar", "");
        group(subscribers(author), author, map("category", "author", "id", author, "name", "".equals(avatar) ? by.getOrDefault("user_identity", "") : avatar),
                "new_" + category + "_added", id, title(e), "", image(e), title(e));
        Map<String, Object> place = server.element("location", toInt(e.get("id_of_place_adder")));
        if (place != null && !category.equals("small_ad") && !category.equals("location"))
            group(savers(place), author, place, "new_place_" + category + "_added", id, type(place), "", image(e), title(e));
    }

    /**
     * One unread row per recipient and source (an author, a place, a shop) for each motif: a new element joins it (its id after a "/",
     * unless the row opens its shop, the count after "##") and makes it new again; the row carries the source's name.
     */
    private void group(Set<Integer> to, int actor, Map<String, Object> source, String motif, String id, String lead, String tail, String image, String text) {
        String category = motif.endsWith("_advertisment_spot_added") || motif.equals("new_product_added") ? String.valueOf(source.get("category"))
                : motif.substring(motif.startsWith("new_place_") ? 10 : 4, motif.length() - 6);
        String key = source.get("category") + "/" + source.get("id");
        for (int u : to) {
            if (u == actor) continue;
            Map<String, Object> n = null;
            for (Map<String, Object> m : server.notifications)
                if (toInt(m.get("user_id")) == u && motif.equals(m.get("motif_of_element")) && key.equals(m.get("source")) && !Boolean.TRUE.equals(m.get("read"))) n = m;
            if (n == null) {
                server.notify(u, "id_of_element", id, "author_id", actor, "category_of_element", category, "name_of_element", source.getOrDefault("name", ""),
                        "motif_of_element", motif, "source", key, "count", 0);
                n = server.notifications.get(server.notifications.size() - 1);
            } else if (!id.equals(n.get("id_of_element"))) {
                n.put("id_of_element", n.get("id_of_element") + "/" + id);
            }
            int count = toInt(n.get("count")) + 1;
            n.putAll(map("count", count, "main_image_of_element", image, "text", text, "extra_of_element", lead + "##" + count + tail, "seen", false, "pushed", false));
            server.notifications.remove(n);
            server.notifications.add(n);
        }
    }

    /** What the user's notifications lack at the stand-in's time: the owner's expiries the state tells, the calendar's reminders. */
    void update(int userId) {
        LocalDateTime now = LocalDateTime.now(server.clock);
        LocalDate today = now.toLocalDate();
        for (Map<String, Object> e : new ArrayList<>(server.elements)) {
            Object state = e.get("state"), category = e.get("category");
            if (toInt(e.get("author_id")) == userId && ("expiried".equals(state) || "expire_prevent".equals(state))
                    && List.of("location", "opportunity", "online_shop").contains(category) && find(userId, e, (String) state, false) == null)
                tell(userId, e, (String) state, type(e));
            if (!"event".equals(category) || !server.saved.contains(userId + "/event/" + e.get("id")) || state != null) continue;
            LocalDateTime start = date(e.get("start_date")), end = date(e.get("end_date"));
            if (start == null) continue;
            String motif = null, extra = "";
            if (end != null ? end.isBefore(now) : start.toLocalDate().isBefore(today)) motif = "prevent_past_notified";
            else if (start.toLocalDate().equals(today)) { motif = "prevent_today_notified"; extra = String.format("start/%02d:%02d", start.getHour(), start.getMinute()); }
            else if (end != null && end.toLocalDate().equals(today)) { motif = "prevent_today_notified"; extra = String.format("end/%02d:%02d", end.getHour(), end.getMinute()); }
            else if (start.toLocalDate().equals(today.plusDays(1))) motif = "prevent_tomorrow_notified";
            if (motif != null && find(userId, e, motif, false) == null) tell(userId, e, motif, extra);
        }
    }

    /** The user's notifications not yet handed to the notification service, as its poll entries, for the kinds it reads. */
    List<String> poll(int userId) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> n : server.notifications) {
            if (toInt(n.get("user_id")) != userId || Boolean.TRUE.equals(n.get("pushed"))) continue;
            String entry = entry(n);
            if (entry == null) continue;
            n.put("pushed", true);
            out.add(entry);
        }
        return out;
    }

    /** The id of the user's newest notification row, 0 with none. */
    int lastGroup(int userId) {
        int last = 0;
        for (Map<String, Object> n : server.notifications) if (toInt(n.get("user_id")) == userId) last = Math.max(last, toInt(n.get("group_id")));
        return last;
    }

    private String entry(Map<String, Object> n) {
        String c = str(n, "category_of_element"), motif = str(n, "motif_of_element"), name = str(n, "name_of_element"), image = str(n, "main_image_of_element");
        String[] ids = str(n, "id_of_element").split("/"), extra = str(n, "extra_of_element").split("##");
        String id = ids[ids.length - 1], lead = extra.length == 0 ? "" : extra[0];
        switch (motif) {
            case "information": return String.join(SEP, c, name, str(n, "text"), image, motif);
            case "prevent_tomorrow_notified": return String.join(SEP, c, name, image, motif);
            case "prevent_today_notified": return String.join(SEP, c, name, image, motif, str(n, "extra_of_element"));
            case "suggestion_by_admin": return String.join(SEP, c, lead, image, motif);
            case "expiried": case "expire_prevent": case "element_deleted_by_admin":
                return c.equals("event") || c.equals("small_ad") ? String.join(SEP, c, name, image, motif) : String.join(SEP, c, lead, name, image, motif);
            default:
        }
        if (motif.startsWith("new_place_") || motif.equals("new_online_shop_advertisment_spot_added")) return String.join(SEP, c, lead, name, id, str(n, "text"), image, motif);
        if (motif.equals("new_" + c + "_added")) return String.join(SEP, c, name, id, str(n, "text"), image, motif);
        return null;
    }

    private void tell(int userId, Map<String, Object> e, String motif, String extra) {
        server.notify(userId, "id_of_element", String.valueOf(e.get("id")), "author_id", e.get("author_id"), "category_of_element", e.get("category"),
                "name_of_element", title(e), "main_image_of_element", image(e), "motif_of_element", motif, "extra_of_element", extra);
    }

    /** The user's notification of this motif about the element (only an unread one if asked). */
    private Map<String, Object> find(int userId, Map<String, Object> e, String motif, boolean unread) {
        for (Map<String, Object> n : server.notifications)
            if (toInt(n.get("user_id")) == userId && motif.equals(n.get("motif_of_element")) && String.valueOf(e.get("id")).equals(n.get("id_of_element"))
                    && e.get("category").equals(n.get("category_of_element")) && !(unread && Boolean.TRUE.equals(n.get("read")))) return n;
        return null;
    }

    /** The users who saved the element: favourites, calendar, notes. */
    private Set<Integer> savers(Map<String, Object> e) {
        Set<Integer> out = new LinkedHashSet<>();
        for (String s : server.saved) if (s.endsWith("/" + e.get("category") + "/" + e.get("id"))) out.add(toInt(s.substring(0, s.indexOf('/'))));
        return out;
    }

    private Set<Integer> subscribers(int authorId) {
        Set<Integer> out = new LinkedHashSet<>();
        for (String s : server.subscriptions) if (s.endsWith("/" + authorId)) out.add(toInt(s.substring(0, s.indexOf('/'))));
        return out;
    }

    /** A shop's followers: the users who have it among their favourites and its owner's subscribers. */
    private Set<Integer> followers(Map<String, Object> shop) {
        Set<Integer> out = savers(shop);
        out.addAll(subscribers(toInt(shop.get("author_id"))));
        return out;
    }

    /** The server's date ("yyyy-MM-dd HH:mm:ss", the app may leave out the zeros), or null ("end_date_undefinite"). */
    private static LocalDateTime date(Object text) {
        String[] d = String.valueOf(text).split("[- :]");
        if (d.length < 5 || toInt(d[0]) == 0) return null;
        return LocalDateTime.of(toInt(d[0]), toInt(d[1]), toInt(d[2]), toInt(d[3]), toInt(d[4]));
    }

    private static String title(Map<String, Object> e) { return String.valueOf(e.getOrDefault("small_ad".equals(e.get("category")) ? "description" : "name", "")); }

    private static String type(Map<String, Object> e) { return String.valueOf(e.getOrDefault("type", "")); }

    /** The picture a row shows: the main media, a small ad's first picture. */
    private static String image(Map<String, Object> e) { return first(e.getOrDefault("small_ad".equals(e.get("category")) ? "image" : "main_media", "")); }

    private static String first(Object media) { return String.valueOf(media == null ? "" : media).split("/")[0]; }
}
