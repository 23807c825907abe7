// Stand-in for the app's web API (see ApiServer): the calls of conversations and messages, notifications, search, the notification service's calls.
package apistub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static apistub.ApiServer.map;
import static apistub.ApiServer.str;
import static apistub.ApiServer.toDouble;
import static apistub.ApiServer.toInt;

/**
 * Messages are ApiServer.messages (sender_id, contact_id, message, image, date_of_message in UTC, read). Notifications are
 * ApiServer.notifications, brought up to the stand-in's time by NotificationRules when read; this area adds "seen" (set when the
 * user opens the list) and "pushed" (handed to the notification service once, see NotificationRules.poll). An information entry
 * is a notification of category "information" whose extra_of_element is the page's link and whose "text" is the line the system
 * notification shows.
 */
final class MessageCalls implements ApiServer.Area {
    private static final String SEP = "#-/-#";
    private final ApiServer server;

    MessageCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) throws IOException {
        int me = user == null ? 0 : toInt(user.get("id"));
        switch (name) {
            case "send_message_": {
                if (user == null) return List.of(map("message", "failed"));
                String image = String.join("/", server.store(files, "message_image").values());
                server.messages.add(map("sender_id", me, "contact_id", toInt(p.get("contact_id")), "message", p.getOrDefault("message", ""), "image", image,
                        "date_of_message", now(), "read", false));
                return List.of(map("message", "success", "comment", p.getOrDefault("message", ""), "image", image));
            }
            case "access_user_conversations_": {
                Map<Integer, Map<String, Object>> last = new LinkedHashMap<>();
                for (Map<String, Object> m : server.messages) {
                    int from = toInt(m.get("sender_id")), to = toInt(m.get("contact_id"));
                    // the conversation with the newest message last, so first once reversed
                    if (from == me || to == me) { last.remove(from == me ? to : from); last.put(from == me ? to : from, m); }
                }
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map.Entry<Integer, Map<String, Object>> c : last.entrySet()) {
                    Map<String, Object> m = c.getValue(), contact = server.userById(c.getKey());
                    long unread = server.messages.stream().filter(x -> toInt(x.get("sender_id")) == c.getKey() && toInt(x.get("contact_id")) == me && !isRead(x)).count();
                    out.add(map("contact_id", c.getKey(), "photo", contact == null ? "" : contact.getOrDefault("user_photo", ""),
                            "user_avatar", contact == null ? "" : contact.getOrDefault("user_avatar", ""), "last_message", m.get("message"), "last_image", m.get("image"),
                            "date_of_message", m.getOrDefault("date_of_message", now()), "read_state", isRead(m) ? "yes" : "no", "last_sender_id", m.get("sender_id"),
                            "no_read_number", (int) unread));
                }
                Collections.reverse(out);
                return ApiServer.page(out, p, 15);
            }
            case "access_user_messages_": {
                int contact = toInt(p.get("contact_id"));
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> m : server.messages) {
                    int from = toInt(m.get("sender_id")), to = toInt(m.get("contact_id"));
                    if ((from == me && to == contact) || (from == contact && to == me))
                        out.add(0, map("sender_id", from, "message", m.get("message"), "image", m.get("image"), "date_of_message", m.getOrDefault("date_of_message", now()),
                                "read_state", isRead(m) ? "yes" : "no"));
                }
                return ApiServer.page(out, p, 15);
            }
            case "set_message_read_":
                for (Map<String, Object> m : server.messages)
                    if (toInt(m.get("sender_id")) == toInt(p.get("contact_id")) && toInt(m.get("contact_id")) == me) m.put("read", true);
                return List.of(map("message", "success"));
            case "access_number_notification_": {
                List<Object> out = new ArrayList<>();
                long unseen = mine(me).stream().filter(n -> !Boolean.TRUE.equals(n.get("seen"))).count();
                out.add(map("notification", "number_of_notification" + SEP + unseen));
                long unread = server.messages.stream().filter(m -> toInt(m.get("contact_id")) == me && !isRead(m)).count();
                long contacts = server.messages.stream().filter(m -> toInt(m.get("contact_id")) == me && !isRead(m)).map(m -> toInt(m.get("sender_id"))).distinct().count();
                out.add(map("notification", "no_read_message_number" + SEP + unread + SEP + contacts));
                for (String entry : server.notices.poll(me)) out.add(map("notification", entry));
                // the newest version of the app, when the server is given one (system properties apistub.version_code, apistub.version_name
                // and apistub.release_notes; the name and the notes default to the code)
                String code = System.getProperty("apistub.version_code");
                String versionName = System.getProperty("apistub.version_name", code);
                if (code != null) out.add(map("notification", String.join(SEP, "version_code", code, versionName, System.getProperty("apistub.release_notes", versionName))));
                return out;
            }
            case "access_notification_": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> n : mine(me))
                    out.add(0, map("id_of_element", str(n, "id_of_element"), "author_id", toInt(n.get("author_id")), "category_of_element", str(n, "category_of_element"),
                            "name_of_element", str(n, "name_of_element"), "main_image_of_element", str(n, "main_image_of_element"), "motif_of_element", str(n, "motif_of_element"),
                            "read_of_element", Boolean.TRUE.equals(n.get("read")) ? "yes" : "no", "extra_of_element", str(n, "extra_of_element")));
                return ApiServer.page(out, p, 10);
            }
            case "set_notification_seen_":
                for (Map<String, Object> n : mine(me)) n.put("seen", true);
                return List.of(map("message", "success"));
            case "set_notification_read_":
                for (Map<String, Object> n : mine(me))
                    if (str(n, "id_of_element").equals(p.get("id")) && str(n, "category_of_element").equals(p.get("category_of_element"))) n.put("read", true);
                return List.of(map("message", "success"));
            case "access_element_by_id_": {
                List<String> ids = List.of(p.getOrDefault("id", "").split("/"));
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> e : server.list(p.get("category_of_element"), Map.of(), user, locale, null))
                    if (ids.contains(String.valueOf(e.get("id")))) out.add(e);
                return ApiServer.page(out, p, 10);
            }
            case "search_elements_":
                return search(p, user, locale);
            default:
                return null;
        }
    }

    /** Text in the name (a small ad: its description); a "slow_search" takes any word in the name or description. Filters as the app sends them. */
    private List<Map<String, Object>> search(Map<String, String> p, Map<String, Object> user, String locale) {
        boolean filtered = "filter_enabled".equals(p.get("filter")), slow = "slow_search".equals(p.get("search_type"));
        String text = p.getOrDefault("to_search", "").toLowerCase();
        String[] categories = {"event", "location", "opportunity", "online_shop", "online_shop_product", "small_ad"};
        if (filtered) categories = new String[]{"product".equals(p.get("category_of_element")) ? "online_shop_product" : p.get("category_of_element")};
        String country = filtered ? p.get("country") : p.get("user_country_name");
        String type = p.getOrDefault("type_of_element", " ");
        List<Map<String, Object>> out = new ArrayList<>();
        for (String category : categories) {
            for (Map<String, Object> e : server.list(category, Map.of(), user, locale, null)) {
                String title = str(e, category.equals("small_ad") ? "description" : "name").toLowerCase(), all = title + " " + str(e, "description").toLowerCase();
                boolean found = title.contains(text);
                if (slow) for (String word : text.split("\\s+")) found |= all.contains(word);
                if (!found || (!type.isBlank() && !type.equals(e.get("type")))) continue;
                if ("by_location".equals(p.get("search_mode"))) {
                    if (km(e, p) > toDouble(p.get("distance").replaceAll("[^0-9.]", ""))) continue;
                } else if (country != null && !country.isBlank() && !country.equals(e.get("country"))) continue;
                e.put("category_of_element", category.equals("online_shop_product") ? "product" : category);
                if (category.equals("online_shop_product")) e.put("online_shop_id", e.get("id_of_online_shop_adder"));
                out.add(e);
            }
        }
        return filtered ? ApiServer.page(out, p, 10) : out;
    }

    private static double km(Map<String, Object> e, Map<String, String> p) {
        double lat1 = Math.toRadians(toDouble(e.get("location_latitude"))), lat2 = Math.toRadians(toDouble(p.get("location_latitude")));
        double dLon = Math.toRadians(toDouble(e.get("location_longitude")) - toDouble(p.get("location_longitude")));
        return 6371 * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon)));
    }

    private List<Map<String, Object>> mine(int userId) {
        server.notices.update(userId);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : server.notifications) if (toInt(n.get("user_id")) == userId) out.add(n);
        return out;
    }

    private static boolean isRead(Map<String, Object> m) { return Boolean.TRUE.equals(m.get("read")); }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
