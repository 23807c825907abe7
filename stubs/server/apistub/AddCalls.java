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
            default:
                return null;
        }
    }
}
