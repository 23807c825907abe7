// Stand-in for the app's web API (see ApiServer): the calls of events' and opportunities' screens: content, calendar and notes, cancel, delete, republish, suggestion.
package apistub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static apistub.ApiServer.map;
import static apistub.ApiServer.toInt;

final class EventCalls implements ApiServer.Area {
    private final ApiServer server;

    EventCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        Map<String, Object> event = server.element("event", toInt(p.get("id"))), opportunity = server.element("opportunity", toInt(p.get("id")));
        int userId = user == null ? 0 : toInt(user.get("id"));
        switch (name) {
            case "access_event_info_":
                return event == null ? List.of() : List.of(info(event, "already_in_calendar", userId, locale));
            case "access_opportunity_info_":
                return opportunity == null ? List.of() : List.of(info(opportunity, "already_in_notes", userId, locale));
            case "add_to_calendar_":
            case "delete_from_agenda_":
                if (event == null || user == null) return List.of(map("message", "failed"));
                save(name.equals("add_to_calendar_"), userId, event);
                return List.of(map("message", "success", "nb_added", server.savedCount(event)));
            case "add_to_notes_":
            case "delete_from_notes_":
                if (opportunity == null || user == null) return List.of(map("message", "failed"));
                save(name.equals("add_to_notes_"), userId, opportunity);
                return List.of(map("message", "success"));
            case "cancel_event_":
                // the author, or the admin (user 1) who may leave the author a message; a cancelled event leaves the lists
                return remove(event, "canceled", p, userId);
            case "delete_opportunity_":
                return remove(opportunity, "deleted", p, userId);
            case "re_publish_opportunity_":
                if (!ApiServer.mayChange(opportunity, userId)) return List.of(map("message", "failed"));
                opportunity.remove("state");
                return List.of(map("message", "success"));
            default:
                return null;
        }
    }

    /** The event or opportunity as its details screen reads it, for this user. */
    private Map<String, Object> info(Map<String, Object> e, String savedKey, int userId, String locale) {
        Map<String, Object> out = server.details(e, userId, locale, "name", "description", "type", "main_media", "video_thumbnail", "start_date", "end_date",
                "telephone", "email", "web_site", "author_name", "author_photo");
        // held by a place: the place is named as the author, and tapping it opens the place
        Map<String, Object> place = server.element("location", toInt(e.get("id_of_place_adder")));
        out.put("id_of_place_adder", place == null ? 0 : place.get("id"));
        if (place != null) out.put("author_name", place.getOrDefault("name", ""));
        out.put(savedKey, server.saved.contains(userId + "/" + e.get("category") + "/" + e.get("id")) ? "yes" : "no");
        return out;
    }

    private void save(boolean add, int userId, Map<String, Object> e) {
        String key = userId + "/" + e.get("category") + "/" + e.get("id");
        if (add) server.saved.add(key); else server.saved.remove(key);
    }

    private List<Object> remove(Map<String, Object> e, String state, Map<String, String> p, int userId) {
        if (!ApiServer.mayChange(e, userId)) return List.of(map("message", "failed"));
        e.put("state", state);
        if (userId == 1 && p.containsKey("message_for_user"))
            server.notify(toInt(e.get("author_id")), "id_of_element", String.valueOf(e.get("id")), "author_id", e.get("author_id"),
                    "category_of_element", e.get("category"), "name_of_element", e.getOrDefault("name", ""), "main_image_of_element", e.getOrDefault("main_media", ""),
                    "motif_of_element", "element_deleted_by_admin", "extra_of_element", extra(e, p.get("message_for_user")));
        return List.of(map("message", "success"));
    }

    /** The admin's message as the notifications screen hands it on: an event's whole, an opportunity's after its type and "##". */
    private static String extra(Map<String, Object> e, String message) {
        return "event".equals(e.get("category")) ? message : e.getOrDefault("type", "") + "##" + message;
    }
}
