// Stand-in for the app's web API (see ApiServer): the owner's editing calls for places, events, opportunities, shops, products and small ads.
// Each call changes the stored element, only for its author or the admin (user 1); an element keeps its country, so a
// new position must lie in it.
package apistub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static apistub.ApiServer.map;
import static apistub.ApiServer.toInt;

final class EditCalls implements ApiServer.Area {
    private static final String[] INFO = {"type", "name", "description", "full_description", "telephone", "email", "web_site"};
    private final ApiServer server;

    EditCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) throws IOException {
        switch (name) {
            case "edit_location_": return edit("location", p, user, INFO);
            case "edit_service_product_": return edit("location", p, user, "service_product");
            case "edit_location_business_hours_": return edit("location", p, user, "business_hours");
            case "edit_location_location_": return move("location", p, user);
            case "edit_location_main_media_": return mainMedia("location", p, files, user);
            case "add_location_more_image_": return moreImages("location", p, files, user, "more_image");
            case "customize_location_marker_": return marker("location", p, files, user);
            case "edit_event_": return edit("event", p, user, INFO);
            case "edit_event_date_": return reschedule(p, user);
            case "edit_event_location_": return move("event", p, user);
            case "edit_event_main_media_": return mainMedia("event", p, files, user);
            case "add_event_more_image_": return moreImages("event", p, files, user, "more_image");
            case "edit_opportunity_": return edit("opportunity", p, user, INFO);
            case "edit_opportunity_location_": return move("opportunity", p, user);
            case "edit_opportunity_main_media_": return mainMedia("opportunity", p, files, user);
            case "add_opportunity_more_image_": return moreImages("opportunity", p, files, user, "more_image");
            case "customize_opportunity_marker_": return marker("opportunity", p, files, user);
            case "edit_online_shop_": return edit("online_shop", p, user, INFO);
            case "edit_online_shop_main_media_": return mainMedia("online_shop", p, files, user);
            case "get_online_shop_countries_": {
                Map<String, Object> shop = server.element("online_shop", toInt(p.get("id")));
                return ApiServer.localized(countries(shop == null ? "" : shop.get("country")), locale, "id");
            }
            case "update_online_shop_countries_":
                if (countries(p.get("country")).isEmpty()) return message(false);
                return edit("online_shop", p, user, "country");
            case "add_product_":
                // the product editor sends the product's own id: its new pictures, description and price
                return server.element("online_shop_product", toInt(p.get("id"))) == null ? null : editProduct(p, files, user);
            case "add_more_product_image_": return moreImages("online_shop_product", p, files, user, "product_image");
            case "edit_small_ad_": return edit("small_ad", p, user, "description", "telephone");
            default: return null;
        }
    }

    /** The element named by the call's id, if the user is its author or the admin. */
    private Map<String, Object> own(String category, Map<String, String> p, Map<String, Object> user) {
        Map<String, Object> e = server.element(category, toInt(p.get("id")));
        int userId = user == null ? 0 : toInt(user.get("id"));
        return ApiServer.mayChange(e, userId) ? e : null;
    }

    private static List<Object> message(boolean success) {
        return List.of(map("message", success ? "success" : "failed"));
    }

    private Object edit(String category, Map<String, String> p, Map<String, Object> user, String... fields) {
        Map<String, Object> e = own(category, p, user);
        if (e == null) return message(false);
        for (String f : fields) if (p.containsKey(f)) e.put(f, p.get(f));
        return message(true);
    }

    /** The new start and end, stored as the server gives dates: "yyyy-MM-dd HH:mm:ss". */
    private Object reschedule(Map<String, String> p, Map<String, Object> user) {
        Map<String, Object> e = own("event", p, user);
        if (e == null) return message(false);
        for (String f : new String[]{"start_date", "end_date"}) {
            String[] d = p.getOrDefault(f, "").split("[- :]");
            if (d.length != 6) return message(false);
            e.put(f, String.format("%04d-%02d-%02d %02d:%02d:%02d", toInt(d[0]), toInt(d[1]), toInt(d[2]), toInt(d[3]), toInt(d[4]), toInt(d[5])));
        }
        return message(true);
    }

    /** The countries named in a "A#-/-#B" list (names in either language). */
    private List<Map<String, Object>> countries(Object names) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String name : String.valueOf(names).split("#-/-#"))
            for (Map<String, Object> c : server.countries) if (name.equals(c.get("_en")) || name.equals(c.get("_fr"))) out.add(c);
        return out;
    }

    /** New pictures (they replace the old ones), description and price; the lists show the new price with its change from the first one. */
    private Object editProduct(Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user) throws IOException {
        Map<String, Object> e = own("online_shop_product", p, user);
        if (e == null || files.isEmpty()) return message(false);
        e.put("image", String.join("/", server.store(files, "product_image").values()));
        e.put("description", p.getOrDefault("description", ""));
        double first = ApiServer.toDouble(e.get("price")), price = ApiServer.toDouble(p.get("price"));
        long change = first == 0 ? 0 : Math.round((price - first) * 100 / first);
        e.put("new_price", p.getOrDefault("price", "") + " (" + (change > 0 ? "+" : "") + change + "%)");
        e.put("old_price", change == 0 ? "" : e.get("price"));
        return message(true);
    }

    /** A new position and locality: the GPS form, or the locality typed by hand with 0/0; the country must be the element's. */
    private Object move(String category, Map<String, String> p, Map<String, Object> user) {
        Map<String, Object> e = own(category, p, user);
        Map<String, Object> c = e == null ? null : server.country(toInt(e.get("country_id")));
        if (c == null || !(c.get("_en").equals(p.get("country_en")) || c.get("_fr").equals(p.get("country_fr")))) return message(false);
        for (String f : new String[]{"location_latitude", "location_longitude", "locality_en", "locality_fr"}) e.put(f, p.getOrDefault(f, ""));
        return message(true);
    }

    private Object mainMedia(String category, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user) throws IOException {
        Map<String, Object> e = own(category, p, user);
        if (e == null || !files.containsKey("main_media")) return message(false);
        Map<String, String> stored = server.store(files, "");
        e.put("main_media", stored.get("main_media"));
        e.put("video_thumbnail", stored.getOrDefault("video_thumbnail", ""));
        return message(true);
    }

    private Object moreImages(String category, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String prefix) throws IOException {
        Map<String, Object> e = own(category, p, user);
        if (e == null || files.isEmpty()) return message(false);
        String images = String.valueOf(e.getOrDefault("image", ""));
        for (String m : server.store(files, prefix).values()) images = images.isEmpty() ? m : images + "/" + m;
        e.put("image", images);
        return message(true);
    }

    private Object marker(String category, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user) throws IOException {
        Map<String, Object> e = own(category, p, user);
        if (e == null || !files.containsKey("map_icon")) return message(false);
        e.put("map_icon", server.store(files, "map_icon").get("map_icon"));
        return message(true);
    }
}
