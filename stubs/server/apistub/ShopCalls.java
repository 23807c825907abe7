// Stand-in for the app's web API (see ApiServer): the calls of online shops', products' and small ads' screens: content, products, orders, shared products.
package apistub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static apistub.ApiServer.map;
import static apistub.ApiServer.toInt;

final class ShopCalls implements ApiServer.Area {
    /** The order message that buy_product_ leaves in the buyer's conversation with the seller, per locale. */
    private static final Map<String, String> ORDER = Map.of("en", "I would like to order this product: ", "fr", "Je voudrais commander ce produit : ");
    private final ApiServer server;

    ShopCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        int userId = user == null ? 0 : toInt(user.get("id"));
        switch (name) {
            case "access_online_shop_info_": {
                Map<String, Object> shop = server.element("online_shop", toInt(p.get("id")));
                if (shop == null) return List.of();
                Map<String, Object> out = new LinkedHashMap<>();
                for (String k : new String[]{"name", "type", "description", "main_media", "telephone", "email", "web_site", "author_name", "author_photo"})
                    out.put(k, shop.getOrDefault(k, ""));
                out.put("author_id", shop.get("author_id"));
                out.put("id_of_place_adder", toInt(shop.get("id_of_place_adder")));
                out.put("country", countries(shop, locale));
                return List.of(out);
            }
            case "delete_online_shop_": {
                // the owner, or the admin (user 1)
                Map<String, Object> shop = server.element("online_shop", toInt(p.get("id")));
                if (!ApiServer.mayChange(shop, userId)) return List.of(map("message", "failed"));
                shop.put("state", "deleted");
                return List.of(map("message", "success"));
            }
            case "load_other_product_": {
                // the shop's products, as the product lists show them
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> e : server.list("online_shop_product", Map.of(), user, locale, null))
                    if (toInt(e.get("id_of_online_shop_adder")) == toInt(p.get("id"))) out.add(e);
                return out;
            }
            case "get_product_content_": {
                // a product opened from a shared link: the opening counts as seen, which the sharer's wallet counts as a click
                Map<String, Object> product = server.element("online_shop_product", toInt(p.get("id")));
                if (product == null) return List.of();
                if (user != null) server.seen.add(userId + "/product/" + product.get("id"));
                for (Map<String, Object> e : server.list("online_shop_product", Map.of(), user, locale, null))
                    if (e.get("id").equals(product.get("id"))) return List.of(e);
                return List.of();
            }
            case "buy_product_": {
                // the order reaches the seller as a message from the buyer, with the product's first picture
                Map<String, Object> product = server.element("online_shop_product", toInt(p.get("id")));
                if (user == null || product == null || toInt(p.get("contact_id")) != toInt(product.get("author_id"))) return List.of(map("message", "failed"));
                String title = String.valueOf(product.getOrDefault("name", ""));
                server.messages.add(map("sender_id", userId, "contact_id", product.get("author_id"),
                        "message", ORDER.getOrDefault(locale, ORDER.get("en")) + (title.isEmpty() ? product.getOrDefault("description", "") : title),
                        "image", String.valueOf(product.getOrDefault("image", "")).split("/")[0]));
                return List.of(map("message", "success"));
            }
            case "get_link_to_share_": {
                // the link the product's deep link opens (the id after 9 characters of the second path segment); the product joins the sharer's shared products
                Map<String, Object> sharer = server.userById(p.get("id_user"));
                Map<String, Object> product = server.element("online_shop_product", toInt(p.get("id_post")));
                if (sharer == null || product == null) return List.of(map("message", "failed"));
                List<Object> shared = new ArrayList<>((List<?>) sharer.getOrDefault("shared", List.of()));
                if (!shared.contains(product.get("id"))) shared.add(product.get("id"));
                sharer.put("shared", shared);
                return List.of(map("message", "success", "link_to_share", "https://media.example/product/" + String.format("%09d", toInt(sharer.get("id"))) + product.get("id")));
            }
            case "access_small_ad_info_": {
                Map<String, Object> ad = server.element("small_ad", toInt(p.get("id")));
                if (ad == null) return List.of();
                Map<String, Object> out = new LinkedHashMap<>();
                for (String k : new String[]{"author_photo", "author_name", "type", "description", "image", "telephone"}) out.put(k, ad.getOrDefault(k, ""));
                out.put("author_id", ad.get("author_id"));
                out.put("subscribed", server.subscriptions.contains(userId + "/" + ad.get("author_id")) ? "yes" : "no");
                return List.of(out);
            }
            default:
                return null;
        }
    }

    /** The shop's countries ("A#-/-#B" as the shop was added), in the reader's language where the name is known. */
    private String countries(Map<String, Object> shop, String locale) {
        List<String> out = new ArrayList<>();
        for (String name : String.valueOf(shop.getOrDefault("country", "")).split("#-/-#")) {
            if (name.isBlank()) continue;
            Object local = name;
            for (Map<String, Object> c : server.countries) if (name.equals(c.get("_en")) || name.equals(c.get("_fr"))) local = c.get("_" + locale);
            out.add(String.valueOf(local));
        }
        return String.join("#-/-#", out);
    }
}
