// Stand-in for the app's web API (see ApiServer): the calls of a place's screen: its content, favourites, the events, opportunities and shops held there, delete, republish, suggestion.
package apistub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static apistub.ApiServer.map;
import static apistub.ApiServer.toInt;

final class PlaceCalls implements ApiServer.Area {
    private final ApiServer server;

    PlaceCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        Map<String, Object> place = server.element("location", toInt(p.get("id")));
        int userId = user == null ? 0 : toInt(user.get("id"));
        switch (name) {
            case "access_location_info_":
                return place == null ? List.of() : List.of(info(place, userId, locale));
            case "add_to_favorites_":
            case "delete_from_favorites_": {
                if (place == null || user == null) return List.of(map("message", "failed"));
                String key = userId + "/location/" + place.get("id");
                if (name.equals("add_to_favorites_")) server.saved.add(key); else server.saved.remove(key);
                return List.of(map("message", "success", "nb_added", server.savedCount(place)));
            }
            case "load_events_for_place_":
                return ApiServer.page(held("event", p, user, locale), p, 10);
            case "load_opportunities_for_place_":
                return ApiServer.page(held("opportunity", p, user, locale), p, 10);
            case "load_online_shops_for_place_":
                return ApiServer.page(held("online_shop", p, user, locale), p, 10);
            case "delete_location_": {
                // the owner, or the admin (user 1) who may leave the owner a message
                if (!ApiServer.mayChange(place, userId)) return List.of(map("message", "failed"));
                place.put("state", "deleted");
                if (userId == 1 && p.containsKey("message_for_user"))
                    server.notify(toInt(place.get("author_id")), "id_of_element", String.valueOf(place.get("id")), "author_id", place.get("author_id"),
                            "category_of_element", "location", "name_of_element", place.getOrDefault("name", ""), "main_image_of_element", place.getOrDefault("main_media", ""),
                            "motif_of_element", "element_deleted_by_admin", "extra_of_element", place.getOrDefault("type", "") + "##" + p.get("message_for_user"));
                return List.of(map("message", "success"));
            }
            case "re_publish_location_":
                if (!ApiServer.mayChange(place, userId)) return List.of(map("message", "failed"));
                place.remove("state");
                return List.of(map("message", "success"));
            case "delete_advertisment_": {
                Map<String, Object> spot = server.element("advertisment_spot", toInt(p.get("id")));
                Map<String, Object> adder = spot == null ? null : server.element("place".equals(spot.get("adder")) ? "location" : "online_shop", toInt(spot.get("id_of_place_adder")));
                if (!ApiServer.mayChange(adder, userId)) return List.of(map("message", "failed"));
                server.elements.remove(spot);
                return List.of(map("message", "success"));
            }
            default:
                return null;
        }
    }

    /** The place as its details screen reads it, for this user. */
    private Map<String, Object> info(Map<String, Object> place, int userId, String locale) {
        Map<String, Object> out = server.details(place, userId, locale, "name", "description", "full_description", "service_product", "type", "main_media",
                "video_thumbnail", "business_hours", "telephone", "email", "web_site", "author_name", "author_photo");
        int id = toInt(place.get("id"));
        out.put("already_in_favories", server.saved.contains(userId + "/location/" + id) ? "yes" : "no");
        out.put("nb_event", held("event", map("id", String.valueOf(id)), null, locale).size());
        out.put("nb_opportunity", held("opportunity", map("id", String.valueOf(id)), null, locale).size());
        out.put("nb_online_shop", held("online_shop", map("id", String.valueOf(id)), null, locale).size());
        List<Object> spots = new ArrayList<>();
        for (Map<String, Object> s : server.elements) {
            if (!"advertisment_spot".equals(s.get("category")) || !"place".equals(s.get("adder")) || toInt(s.get("id_of_place_adder")) != id) continue;
            spots.add(map("id", s.get("id"), "main_media", s.get("main_media"), "video_thumbnail", s.get("video_thumbnail"), "advert_text", s.get("advert_text"),
                    "nb_seen", server.seenCount("advertisment_spot", toInt(s.get("id"))), "already_seen", server.seen.contains(userId + "/advertisment_spot/" + s.get("id")) ? "yes" : "no"));
        }
        out.put("advertisment_spot", spots);
        return out;
    }

    /** The events, opportunities or online shops added for the place (id_of_place_adder), as the lists show them. */
    private List<Map<String, Object>> held(String category, Map<String, ?> p, Map<String, Object> user, String locale) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : server.list(category, Map.of(), user, locale, null))
            if (toInt(e.get("id_of_place_adder")) == toInt(p.get("id"))) out.add(e);
        return out;
    }

}
