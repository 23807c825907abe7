// Stand-in for the app's web API (see ApiServer): the calls of the adding wizards: type lists and the add_* uploads beyond the generic ones in ApiServer.
package apistub;

import java.io.IOException;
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
                Map<String, Object> author = user != null || adder == null ? user : server.userById(adder.get("author_id"));
                return server.add("advertisment_spot", p, files, author);
            }
            case "get_place_country_": {
                // a shop of a place is sold in the place's country
                Map<String, Object> place = server.element("location", ApiServer.toInt(p.get("id")));
                return place == null ? List.of() : ApiServer.localized(List.of(server.country(ApiServer.toInt(place.get("country_id")))), locale, "id");
            }
            case "access_currencies_":
                return server.types.get("currency");
            default:
                return null;
        }
    }
}
