// Stand-in for the app's web API (see ApiServer): the calls of the dashboard: my lists, my account, wallet and withdrawal, subscribers, settings, help.
// A user's wallet is the "fund" (Frs) that the server credited to the user (the real server's rule for crediting is not
// known here) less the withdrawals asked for; the products a user shared are the user's "shared" product ids, their
// clicks the other users who saw them. The FAQ, the terms of use and the latest app version are the server's own data.
package apistub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Answers the dashboard's API calls by name for the shared ApiServer, and returns null for a name
 * it does not handle or, once past the list, FAQ and update calls, when no user is given. Each of
 * the nine list calls keeps the server's entries of one kind that the user wrote or saved, then
 * pages them ten at a time, while the account calls write straight into the user's map. The wallet
 * is the user's fund less the sum of the withdrawal requests held in this object. A new request
 * fails while the user already has one, or when the amount is not positive or is more than that
 * balance. Shared products get a click count from the server's seen keys, leaving out the user's
 * own view.
 */
final class DashboardCalls implements ApiServer.Area {
    private static final String[][] FAQ = {
            {"How do I add a place?", "Comment ajouter un lieu ?", "Tap + on the main list, then Place.", "Touchez + sur la liste, puis Lieu."},
            {"Who sees my small ads?", "Qui voit mes petites annonces ?", "Everyone in the country of the ad.", "Tout le monde dans le pays de l'annonce."}};
    private final ApiServer server;
    /** Withdrawal requests: user_id, telephone, amount. */
    private final List<Map<String, Object>> withdrawals = new ArrayList<>();

    DashboardCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) throws java.io.IOException {
        String[][] lists = {{"access_my_events_", "event", "mine"}, {"access_calendar_", "event", "saved"}, {"access_my_locations_", "location", "mine"},
                {"access_favorites_locations_", "location", "saved"}, {"access_my_opportunities_", "opportunity", "mine"}, {"access_my_notes_", "opportunity", "saved"},
                {"access_my_online_shops_", "online_shop", "mine"}, {"access_my_favorites_online_shops_", "online_shop", "saved"}, {"access_my_small_ads_", "small_ad", "mine"}};
        for (String[] l : lists) {
            if (!name.equals(l[0])) continue;
            List<Map<String, Object>> out = new ArrayList<>();
            int id = user == null ? 0 : ApiServer.toInt(user.get("id"));
            for (Map<String, Object> e : server.list(l[1], Map.of(), user, locale, null))
                if (l[2].equals("mine") ? ApiServer.toInt(e.get("author_id")) == id : server.saved.contains(id + "/" + l[1] + "/" + e.get("id"))) out.add(e);
            return ApiServer.page(out, p, 10);
        }
        if (name.equals("access_faq_")) {
            List<Object> out = new ArrayList<>();
            for (String[] f : FAQ) out.add(ApiServer.map("question", f[locale.equals("fr") ? 1 : 0], "answer", f[locale.equals("fr") ? 3 : 2]));
            return out;
        }
        if (name.equals("check_update_")) {
            // the newest version is the server's setting (see MessageCalls); with none given, the app's own is the newest
            String code = System.getProperty("apistub.version_code", p.getOrDefault("version_code", "0"));
            return List.of(ApiServer.map("new_version_available", ApiServer.toInt(p.get("version_code")) < ApiServer.toInt(code) ? "yes" : "no",
                    "version_size", 0, "version_name", System.getProperty("apistub.version_name", code), "version_link", ""));
        }
        if (user == null) return null;
        int id = ApiServer.toInt(user.get("id"));
        switch (name) {
            case "get_subscriber_": {
                List<Map<String, Object>> all = subscribers(id, locale);
                return ApiServer.map("subscribers", all.subList(0, Math.min(3, all.size())), "info", ApiServer.map("message", "success", "nb_subscribed", all.size()));
            }
            case "get_all_subscriber_":
                return ApiServer.page(subscribers(id, locale), p, 10);
            case "change_avatar_":
                user.put("user_avatar", p.getOrDefault("user_avatar", ""));
                return List.of(ApiServer.map("message", "success", "user_avatar", user.get("user_avatar")));
            case "change_photo_": {
                String photo = server.store(files, "user_photo").get("user_photo");
                if (photo == null) return List.of(ApiServer.map("message", "failed"));
                user.put("user_photo", photo);
                return List.of(ApiServer.map("message", "success", "user_photo", photo));
            }
            case "delete_profil_image_":
                user.put("user_photo", "");
                return List.of(ApiServer.map("message", "success"));
            case "change_email_step1_": {
                Map<String, Object> owner = server.findLogin(p.get("user_login"));
                if (owner != null && owner != user) return List.of(ApiServer.map("message", "login_already_exist"));
                user.put("login", p.get("user_login"));
                return List.of(ApiServer.map("message", "success", "user_login", p.get("user_login")));
            }
            case "change_password_":
                user.put("password", p.get("user_password"));
                return List.of(ApiServer.map("message", "success"));
            case "change_identity_":
                user.put("user_identity", p.get("user_identity"));
                return List.of(ApiServer.map("message", "success", "user_identity", p.get("user_identity")));
            case "change_country_":
                for (Map<String, Object> c : server.countries)
                    if (c.get("_en").equals(p.get("user_country_name")) || c.get("_fr").equals(p.get("user_country_name"))) {
                        user.put("user_country_id", c.get("id"));
                        return List.of(ApiServer.map("message", "success", "user_country_id", c.get("id")));
                    }
                return List.of(ApiServer.map("message", "failed"));
            case "get_wallet_":
                return List.of(ApiServer.map("fund", ApiServer.toInt(user.get("fund")) - withdrawn(id), "fund_withdrawn", withdrawn(id)));
            case "load_shared_products_": {
                List<Map<String, Object>> out = new ArrayList<>();
                Object shared = user.getOrDefault("shared", List.of());
                for (Map<String, Object> e : server.list("online_shop_product", Map.of(), user, locale, null)) {
                    if (!((Collection<?>) shared).contains(e.get("id"))) continue;
                    String key = "/product/" + e.get("id");
                    e.put("nb_click", (int) server.seen.stream().filter(s -> s.endsWith(key) && !s.equals(id + key)).count());
                    out.add(e);
                }
                return ApiServer.page(out, p, 10);
            }
            case "check_withdrawn_pending_":
                return List.of(ApiServer.map("message", withdrawals.stream().anyMatch(w -> ApiServer.toInt(w.get("user_id")) == id) ? "true" : "false"));
            case "request_for_withdrawn_": {
                int amount = ApiServer.toInt(p.get("amount"));
                boolean pending = withdrawals.stream().anyMatch(w -> ApiServer.toInt(w.get("user_id")) == id);
                if (pending || amount <= 0 || amount > ApiServer.toInt(user.get("fund")) - withdrawn(id)) return List.of(ApiServer.map("message", "failed"));
                withdrawals.add(ApiServer.map("user_id", id, "telephone", p.get("telephone"), "amount", amount));
                return List.of(ApiServer.map("message", "success"));
            }
            default:
                return null;
        }
    }

    private int withdrawn(int userId) {
        return withdrawals.stream().filter(w -> ApiServer.toInt(w.get("user_id")) == userId).mapToInt(w -> ApiServer.toInt(w.get("amount"))).sum();
    }

    /** The users subscribed to the given author, as the subscriber lists read them. */
    private List<Map<String, Object>> subscribers(int authorId, String locale) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : server.users) {
            if (!server.subscriptions.contains(u.get("id") + "/" + authorId)) continue;
            Map<String, Object> c = server.country(ApiServer.toInt(u.get("user_country_id")));
            out.add(ApiServer.map("id_subscriber", u.get("id"), "identity", u.getOrDefault("user_identity", ""), "avatar", u.getOrDefault("user_avatar", ""),
                    "photo", u.getOrDefault("user_photo", ""), "_" + locale, c == null ? "" : c.get("_" + locale)));
        }
        return out;
    }

}
