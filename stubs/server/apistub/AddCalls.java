// Stand-in for the app's web API (see ApiServer): the calls of the adding wizards: type lists and the add_* uploads beyond the generic ones in ApiServer.
package apistub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AddCalls implements ApiServer.Area {
    private final ApiServer server;

    AddCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) throws IOException {
        switch (name) {
            case "add_online_shop_": {
                // a shop lists under the first of the countries chosen for it ("A#-/-#B", names in the user's language)
                Map<String, String> q = new LinkedHashMap<>(p);
                String first = p.getOrDefault("country", "").split("#-/-#")[0];
                q.put("country_en", first);
                q.put("country_fr", first);
                return server.add("online_shop", q, files, user);
            }
            case "add_advertising_spot_": {
                // the app sends no user_id: a spot is its place's (or shop's), so it is their author's
                Map<String, Object> adder = server.element("place".equals(p.get("adder")) ? "location" : "online_shop", ApiServer.toInt(p.get("id_of_place_adder")));
                Map<String, Object> author = user != null || adder == null ? user : server.user(Map.of("user_id", String.valueOf(adder.get("author_id"))));
                return server.add("advertisment_spot", p, files, author);
            }
            case "get_place_country_": {
                // a shop of a place is sold in the place's country
                Map<String, Object> place = server.element("location", ApiServer.toInt(p.get("id")));
                return place == null ? List.of() : ApiServer.localized(List.of(server.country(ApiServer.toInt(place.get("country_id")))), locale, "id");
            }
            case "access_currencies_":
                return server.types.get("currency");
            case "access_online_shop_info_": case "load_other_product_": {
                // the shop screen's own calls, as far as adding a product needs them: the shop, then its products
                boolean shop = name.equals("access_online_shop_info_");
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> e : server.list(shop ? "online_shop" : "online_shop_product", Map.of(), user, locale, null))
                    if (ApiServer.toInt(e.get(shop ? "id" : "id_of_online_shop_adder")) == ApiServer.toInt(p.get("id"))) out.add(e);
                return out;
            }
            case "access_location_info_": {
                // the place screen's call, as far as its owner menu needs it (PlaceCalls answers it first where it has it):
                // the place, with what was added at it counted
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> e : server.list("location", Map.of(), user, locale, null)) {
                    if (ApiServer.toInt(e.get("id")) != ApiServer.toInt(p.get("id"))) continue;
                    for (String k : new String[]{"full_description", "service_product", "business_hours", "more_image", "locality", "state",
                            "already_in_favories", "contact_avatar", "contact_photo"}) e.putIfAbsent(k, "");
                    e.put("location", ApiServer.toDouble(e.get("location_latitude")) + "/" + ApiServer.toDouble(e.get("location_longitude")));
                    e.put("contact_id", e.get("author_id"));
                    e.put("nb_added", 0);
                    e.put("nb_comment", 0);
                    for (String c : new String[]{"event", "opportunity", "online_shop"})
                        e.put("nb_" + c, (int) server.elements.stream().filter(x -> c.equals(x.get("category"))
                                && ApiServer.toInt(x.get("id_of_place_adder")) == ApiServer.toInt(p.get("id"))).count());
                    List<Object> spots = new ArrayList<>();
                    for (Map<String, Object> spot : server.list("advertisment_spot", Map.of(), user, locale, null))
                        if ("place".equals(spot.get("adder")) && ApiServer.toInt(spot.get("id_of_place_adder")) == ApiServer.toInt(p.get("id"))) spots.add(spot);
                    e.put("advertisment_spot", spots);
                    out.add(e);
                }
                return out;
            }
            default:
                return null;
        }
    }
}
