// Stand-in for the app's web API (see ApiServer): the calls of what every details screen shares: comments, subscriptions, reports, who saw and added, share links, media deletion.
package apistub;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static apistub.ApiServer.map;
import static apistub.ApiServer.toInt;

final class SocialCalls implements ApiServer.Area {
    /** The element categories as the comment calls name them: access_<kind>_comments_, add_<kind>_comment_. */
    private static final String[] KINDS = {"event", "location", "opportunity", "online_shop", "small_ad"};
    /** Report reasons offered for every category (English, French). */
    private static final String[][] MOTIFS = {{"False or misleading information", "Information fausse ou trompeuse"},
            {"Offensive content", "Contenu choquant"}, {"Fraud or scam", "Fraude ou arnaque"}, {"Duplicate", "Doublon"}};
    private final ApiServer server;
    /** Reports sent through signalize_: id_of_element, category_of_element, user_id, signalize_message. */
    final List<Map<String, Object>> reports = new ArrayList<>();

    SocialCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) throws IOException {
        for (String kind : KINDS) {
            if (name.equals("access_" + kind + "_comments_")) return comments(kind, toInt(p.get("id")), p);
            if (name.equals("add_" + kind + "_comment_")) return addComment(kind, p, files, user);
        }
        switch (name) {
            case "to_subscribe_":
            case "to_subscribe_off_": {
                if (user == null || server.userById(p.get("author_id")) == null) return List.of(map("message", "failed"));
                String key = user.get("id") + "/" + toInt(p.get("author_id"));
                if (name.equals("to_subscribe_")) server.subscriptions.add(key); else server.subscriptions.remove(key);
                return List.of(map("message", "success"));
            }
            case "access_signalize_motifs_": {
                List<Object> out = new ArrayList<>();
                for (String[] m : MOTIFS) out.add(map("_en", m[0], "_fr", m[1]));
                return out;
            }
            case "signalize_": {
                if (user == null || server.element(p.getOrDefault("category_of_element", ""), toInt(p.get("id_of_element"))) == null)
                    return List.of(map("message", "failed"));
                reports.add(map("id_of_element", toInt(p.get("id_of_element")), "category_of_element", p.get("category_of_element"),
                        "user_id", user.get("id"), "signalize_message", p.getOrDefault("signalize_message", "")));
                return List.of(map("message", "success"));
            }
            case "get_all_seen_and_add_": {
                // who saved the element: calendar (event), favourites (place, online shop), notes (opportunity)
                String category = "place".equals(p.get("category_of_element")) ? "location" : p.get("category_of_element");
                List<Object> out = new ArrayList<>();
                for (String s : server.saved) {
                    if (!s.endsWith("/" + category + "/" + toInt(p.get("id")))) continue;
                    Map<String, Object> u = server.userById(s.substring(0, s.indexOf('/')));
                    Map<String, Object> c = server.country(toInt(u.get("user_country_id")));
                    out.add(map("id", u.get("id"), "identity", u.getOrDefault("user_identity", ""), "avatar", u.getOrDefault("user_avatar", ""),
                            "photo", u.getOrDefault("user_photo", ""), "_" + locale, c == null ? "" : c.get("_" + locale)));
                }
                return ApiServer.page(out, p, 10);
            }
            case "delete_image_": {
                // one of the element's more images; the answer lists those left, each after a "/"
                Map<String, Object> e = server.element(category(p.get("category_of_element")), toInt(p.get("id_of_element")));
                if (e == null) return List.of(map("message", "failed"));
                List<String> left = new ArrayList<>(List.of(String.valueOf(e.getOrDefault("image", "")).split("/")));
                if (!left.remove(p.get("extra"))) return List.of(map("message", "failed"));
                e.put("image", String.join("/", left));
                StringBuilder more = new StringBuilder();
                for (String i : left) more.append('/').append(i);
                return List.of(map("message", "success", "more_image", more.toString()));
            }
            case "send_suggestion_": {
                // the admin's suggestion reaches the element's author as a notification; one without a title or a text is refused
                // (the owner's screens read both, on either side of "##")
                Map<String, Object> e = server.element(category(p.get("category_of_element")), toInt(p.get("id")));
                if (e == null || user == null || toInt(user.get("id")) != 1 || p.getOrDefault("title_of_suggestion", "").isBlank()
                        || p.getOrDefault("suggestion_for_user", "").isBlank()) return List.of(map("message", "failed"));
                server.notify(toInt(e.get("author_id")), "id_of_element", String.valueOf(e.get("id")), "author_id", e.get("author_id"),
                        "category_of_element", e.get("category"), "name_of_element", e.getOrDefault("name", ""), "main_image_of_element", e.getOrDefault("main_media", ""),
                        "motif_of_element", "suggestion_by_admin", "extra_of_element", p.getOrDefault("title_of_suggestion", "") + "##" + p.getOrDefault("suggestion_for_user", ""));
                return List.of(map("message", "success"));
            }
            default:
                return null;
        }
    }

    /** The element category of the plural names the media viewer and the suggestion send. */
    static String category(String plural) {
        switch (String.valueOf(plural)) {
            case "locations": return "location";
            case "events": return "event";
            case "opportunities": return "opportunity";
            default: return String.valueOf(plural);
        }
    }

    private List<Object> comments(String kind, int id, Map<String, String> p) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : server.comments) {
            if (!kind.equals(c.get("category")) || toInt(c.get("element_id")) != id) continue;
            Map<String, Object> u = server.userById(c.get("author_id"));
            Object avatar = u.getOrDefault("user_avatar", "");
            out.add(0, map("id", u.get("id"), "photo", u.getOrDefault("user_photo", ""), "identity", "".equals(avatar) ? u.getOrDefault("user_identity", "") : avatar,
                    "comment", c.get("comment"), "image", c.get("image"), "user_login", u.getOrDefault("login", ""), "date_of_comment", c.get("date_of_comment")));
        }
        return ApiServer.page(out, p, 15);
    }

    private Object addComment(String kind, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user) throws IOException {
        Map<String, Object> e = server.element(kind, toInt(p.get("id")));
        if (user == null || e == null) return List.of(map("message", "failed"));
        String image = String.join("/", server.store(files, "message_image").values());
        String comment = p.getOrDefault("comment", "");
        server.comments.add(map("category", kind, "element_id", e.get("id"), "author_id", user.get("id"), "comment", comment, "image", image,
                "date_of_comment", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        int authorId = toInt(e.get("author_id"));
        if (authorId != toInt(user.get("id"))) notifyAuthor(e, authorId);
        return List.of(map("message", "success", "comment", comment, "image", image));
    }

    /** The author's unread "commented" notification of this element counts the new comments; a first one starts at 1. */
    private void notifyAuthor(Map<String, Object> e, int authorId) {
        String id = String.valueOf(e.get("id")), type = String.valueOf(e.getOrDefault("type", ""));
        for (Map<String, Object> n : server.notifications) {
            if (toInt(n.get("user_id")) == authorId && !Boolean.TRUE.equals(n.get("read")) && "commented".equals(n.get("motif_of_element"))
                    && id.equals(n.get("id_of_element")) && e.get("category").equals(n.get("category_of_element"))) {
                n.put("extra_of_element", type + "##" + (toInt(String.valueOf(n.get("extra_of_element")).split("##")[1]) + 1));
                return;
            }
        }
        boolean ad = "small_ad".equals(e.get("category"));
        server.notify(authorId, "id_of_element", id, "author_id", authorId, "category_of_element", e.get("category"),
                "name_of_element", e.getOrDefault(ad ? "description" : "name", ""), "main_image_of_element", ad ? String.valueOf(e.getOrDefault("image", "")).split("/")[0] : e.getOrDefault("main_media", ""),
                "motif_of_element", "commented", "extra_of_element", type + "##1");
    }
}
