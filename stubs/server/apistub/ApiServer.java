// Stand-in for the app's own web API (not available here): a small in-memory HTTP server on
// 127.0.0.1 built on the JDK's com.sun.net.httpserver. It serves the link table (/links), the calls
// the app makes (computing every answer from what it stores) and the uploaded media files, which it
// keeps on disk. Reference data (countries, phone codes, element types) comes from reference-data.tsv.
// Start: java -cp target/test-classes apistub.ApiServer [port]   (from the repository root, after mvn test-compile)
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    public static final String API_PATH = "/api/v1";
    /** Text fields of the list items' shapes; one that was never uploaded is empty. */
    static final String[] TEXT_FIELDS = {"name", "type", "description", "main_media", "video_thumbnail", "map_icon", "advert_text", "adder",
            "image", "telephone", "email", "web_site", "currency"};

    private final HttpServer http;
    private final java.util.concurrent.ExecutorService executor = Executors.newCachedThreadPool();
    private final Path mediaDir;
    private final Set<String> linkNames = new java.util.TreeSet<>();
    final List<Map<String, Object>> countries = new ArrayList<>();
    final Map<String, List<Map<String, Object>>> types = new HashMap<>();
    public final List<Map<String, Object>> users = new ArrayList<>();
    final List<Map<String, Object>> elements = new ArrayList<>();
    public final List<Map<String, Object>> messages = new ArrayList<>();
    /**
     * Notifications for users: "user_id" (who gets it), "read" (Boolean) and the keys of an access_notification_ item
     * (id_of_element, author_id, category_of_element, name_of_element, main_image_of_element, motif_of_element, extra_of_element);
     * made by the areas and by the rules in NotificationRules.
     */
    final List<Map<String, Object>> notifications = new ArrayList<>();
    final Set<String> seen = new HashSet<>();
    /** "user/category/id": what a user saved (favourite places and shops, calendar events, noted opportunities). */
    public final Set<String> saved = new HashSet<>();
    /** "subscriber/author": who subscribed to whom. */
    public final Set<String> subscriptions = new HashSet<>();
    /** Comments on elements: category, element_id, author_id, comment, image, date_of_comment. */
    final List<Map<String, Object>> comments = new ArrayList<>();
    int nextId = 1;
    private int nextMedia = 1, nextNotification = 1;
    /** A test may hold it: the access_type_ answers (an editor's form data) wait until it lets go. */
    public final java.util.concurrent.locks.ReentrantLock typesHeld = new java.util.concurrent.locks.ReentrantLock();
    /** The stand-in's time, which the calendar's reminders follow; a test may set it. */
    public java.time.Clock clock = java.time.Clock.systemUTC();
    final NotificationRules notices = new NotificationRules(this);

    /** The calls of one area of the app, in a file of its own; null for a call it doesn't serve, a StringBuilder for a text/html answer. */
    interface Area {
        Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) throws IOException;
    }

    final List<Area> areas = List.of(new AccountCalls(this), new PlaceCalls(this), new SocialCalls(this), new EventCalls(this), new ShopCalls(this),
            new AddCalls(this), new EditCalls(this), new DashboardCalls(this), new MessageCalls(this), new MapCalls(this));

    public ApiServer(int port, Path repoRoot) throws IOException {
        mediaDir = Files.createTempDirectory("apistub-media");
        readLinkNames(repoRoot.resolve("src/main/res/values"));
        readReferenceData(repoRoot.resolve("stubs/server/reference-data.tsv"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // a thread per exchange: a client that stops sending midway holds only its own
        http.setExecutor(executor);
    }

    public ApiServer start() { http.start(); return this; }

    public void stop() { http.stop(0); executor.shutdownNow(); }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        ApiServer server = new ApiServer(port, Paths.get("").toAbsolutePath()).start();
        System.out.println("API stand-in on http://127.0.0.1:" + server.port() + API_PATH + " (" + server.linkNames.size() + " links)");
    }

    // ------------------------------------------------------------------ data files

    /** Link names are the app's own link-name strings: string resources whose value is their name. */
    private void readLinkNames(Path valuesDir) throws IOException {
        Pattern p = Pattern.compile("<string name=\"([a-z0-9_]+_)\"[^>]*>([a-z0-9_]+_)</string>");
        try (var files = Files.list(valuesDir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (!f.toString().endsWith(".xml")) continue;
                Matcher m = p.matcher(Files.readString(f));
                while (m.find()) if (m.group(1).equals(m.group(2))) linkNames.add(m.group(1));
            }
        }
    }

    private void readReferenceData(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] f = line.split("\t");
            if (f[0].equals("country")) countries.add(map("id", Integer.parseInt(f[1]), "_en", f[2], "_fr", f[3], "phone_code", f[4]));
            else if (f[0].equals("type")) types.computeIfAbsent(f[1], k -> new ArrayList<>()).add(map("_en", f[2], "_fr", f[3]));
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            if (ex.getRequestURI().getRawQuery() != null) parseForm(ex.getRequestURI().getRawQuery(), params);
            readBody(ex, params, files);
            if (path.startsWith(API_PATH + "/media/")) { serveMedia(ex, path.substring((API_PATH + "/media/").length())); return; }
            String name = path.startsWith(API_PATH + "/") ? path.substring(API_PATH.length() + 1) : path;
            if (Boolean.getBoolean("apistub.log")) System.out.println("[api] " + ex.getRequestMethod() + " " + name + " " + params);
            if (name.startsWith("access_type_")) { typesHeld.lock(); typesHeld.unlock(); }
            Object answer;
            synchronized (this) { answer = answer(name, params, files); }
            if (answer == null) { send(ex, 404, "text/plain", "unknown call".getBytes(StandardCharsets.UTF_8)); return; }
            // a page the app shows as it comes (load_cpu_'s terms of use) is answered as text, not JSON
            if (answer instanceof String) { send(ex, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8)); return; }
            send(ex, 200, "application/json", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private void serveMedia(HttpExchange ex, String rest) throws IOException {
        // "<link name>/<file>" ; a picture is asked for with and without ".jpg"
        String file = rest.substring(rest.indexOf('/') + 1);
        Path p = mediaDir.resolve(file);
        if (!Files.exists(p)) p = mediaDir.resolve(file + ".jpg");
        if (file.contains("/") || file.contains("..") || !Files.exists(p)) { send(ex, 404, "text/plain", new byte[0]); return; }
        send(ex, 200, file.endsWith(".mp4") ? "video/mp4" : "image/jpeg", Files.readAllBytes(p));
    }

    private static void readBody(HttpExchange ex, Map<String, String> params, Map<String, byte[]> files) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        if (body.length == 0) return;
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params, files);
        else parseForm(new String(body, StandardCharsets.UTF_8), params);
    }

    static void parseForm(String text, Map<String, String> params) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;                       // after the delimiter's CRLF
            int next = indexOf(body, delim, start);
            if (next < 0 || start >= body.length) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) files.put(name.group(1), content);
                else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ the calls

    Object answer(String name, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        String locale = p.getOrDefault("locale", "en");
        Map<String, Object> user = user(p);
        for (Area area : areas) {
            Object answer = area.answer(name, p, files, user, locale);
            if (answer == null) continue;
            notices.after(name, p, user, answer);
            return answer;
        }
        switch (name) {
            case "links":
                List<Object> links = new ArrayList<>();
                for (String l : linkNames)
                    links.add(map("link_name", l, "link", l.startsWith("get_image_") || l.startsWith("get_icon_") || l.startsWith("get_video_") ? "/media/" + l + "/" : "/" + l));
                return links;
            case "get_countries_":
                return localized(countries, locale, "id");
            case "create_new_user_": {
                Map<String, Object> u = map("id", nextId++, "user_country_id", toInt(p.get("user_country_id")), "locale", locale);
                users.add(u);
                return List.of(map("id", u.get("id")));
            }
            case "get_countries_with_content_number_": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> c : countries) {
                    long n = elements.stream().filter(e -> toInt(e.get("country_id")) == toInt(c.get("id"))).count();
                    out.add(map("id", c.get("id"), "_" + locale, c.get("_" + locale), "nb_element", String.valueOf(n)));
                }
                return out;
            }
            case "set_seen_":
                if (user != null) seen.add(user.get("id") + "/" + p.get("category_of_element") + "/" + p.get("id"));
                return List.of(map("message", "success"));
            case "delete_small_ad_": {
                Map<String, Object> e = element("small_ad", toInt(p.get("id")));
                if (e == null || user == null || toInt(e.get("author_id")) != toInt(user.get("id"))) return List.of(map("message", "failed"));
                elements.remove(e);
                return List.of(map("message", "success"));
            }
            case "load_elements_list_": case "load_elements_list_by_location_": {
                List<Object> out = new ArrayList<>();
                Map<String, Object> counts = map("category_of_element", "elements_number");
                Map<String, Object> fresh = map("category_of_element", "new_elements");
                String[][] keys = {{"event", "event_number", "new_events"}, {"location", "place_number", "new_places"}, {"opportunity", "opportunity_number", "new_opportunities"},
                        {"online_shop", "online_shop_number", "new_online_shops"}, {"small_ad", "small_ad_number", "new_small_ads"},
                        {"advertisment_spot", null, "new_advertisings"}, {"online_shop_product", null, "new_products"}};
                for (String[] k : keys) {
                    List<Map<String, Object>> list = list(k[0], p, user, locale, null);
                    if (k[1] != null) counts.put(k[1], list.size());
                    fresh.put(k[2], (int) list.stream().filter(e -> "no".equals(e.get("already_seen"))).count());
                    out.addAll(list.subList(0, Math.min(list.size(), 50)));
                }
                out.add(0, counts);
                out.add(0, fresh);
                return out;
            }
            default:
        }
        for (String[] list : new String[][]{{"advertisment_spots", "advertisment_spot", null}, {"events", "event", "event_type"}, {"places", "location", "location_type"},
                {"opportunities", "opportunity", "opportunity_type"}, {"online_shops", "online_shop", "online_shop_type"}, {"online_products", "online_shop_product", null}, {"small_ads", "small_ad", "small_ad_type"}}) {
            if (name.equals("load_" + list[0] + "_list_") || name.equals("load_" + list[0] + "_list_by_location_")) {
                return page(list(list[1], p, user, locale, list[2]), p, 50);
            }
        }
        String[][] seenTabs = {{"set_advertisings_seen_", "advertisment_spot"}, {"set_events_seen_", "event"}, {"set_places_seen_", "location"}, {"set_opportunities_seen_", "opportunity"},
                {"set_online_shops_seen_", "online_shop"}, {"set_products_seen_", "online_shop_product"}, {"set_small_ads_seen_", "small_ad"}};
        for (String[] tab : seenTabs) {
            if (!name.equals(tab[0])) continue;
            if (user != null) for (Map<String, Object> e : elements) if (tab[1].equals(e.get("category"))) seen.add(user.get("id") + "/" + seenCategory(tab[1]) + "/" + e.get("id"));
            return List.of(map("message", "success"));
        }
        if (name.startsWith("access_type_")) {
            String category = name.substring("access_type_".length(), name.length() - 1);
            return types.getOrDefault(category, List.of());
        }
        if (name.startsWith("add_") && name.endsWith("_") && category(name) != null) return add(category(name), p, files, user);
        return null;
    }

    static String category(String addCall) {
        switch (addCall) {
            case "add_event_": return "event";
            case "add_location_": return "location";
            case "add_opportunity_": return "opportunity";
            case "add_online_shop_": return "online_shop";
            case "add_product_": return "online_shop_product";
            case "add_small_ad_": return "small_ad";
            case "add_advertising_spot_": return "advertisment_spot";
            default: return null;
        }
    }

    static String seenCategory(String category) { return category.equals("online_shop_product") ? "product" : category; }

    /** Stores what the app uploads: every form field as given, the files on disk under new media names. */
    Object add(String category, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user) throws IOException {
        if (user == null) return List.of(map("message", "failed"));
        Map<String, Object> e = new LinkedHashMap<>(p);
        e.put("category", category);
        e.put("id", nextId++);
        Map<String, String> stored = store(files, "");
        for (Map.Entry<String, String> f : stored.entrySet()) e.put(f.getKey(), f.getValue());
        List<String> media = new ArrayList<>();
        for (Map.Entry<String, String> f : stored.entrySet())
            if (f.getKey().matches("(small_ad_media|product_image|more_image)\\d*")) media.add(f.getValue());
        if (!media.isEmpty()) e.put("image", String.join("/", media));
        e.put("author_id", user.get("id"));
        e.put("author_name", user.getOrDefault("user_avatar", ""));
        e.put("author_photo", user.getOrDefault("user_photo", ""));
        int countryId = toInt(user.get("user_country_id"));
        for (Map<String, Object> c : countries) if (c.get("_en").equals(p.get("country_en")) || c.get("_fr").equals(p.get("country_fr"))) countryId = toInt(c.get("id"));
        e.put("country_id", countryId);
        if (category.equals("online_shop_product")) {
            Map<String, Object> shop = element("online_shop", toInt(p.get("id")));
            e.put("id_of_online_shop_adder", shop == null ? 0 : shop.get("id"));
            e.put("online_shop_name", shop == null ? "" : shop.get("name"));
            e.put("online_shop_image", shop == null ? "" : shop.get("main_media"));
            for (String k : new String[]{"telephone", "email", "web_site"}) e.put(k, shop == null ? "" : shop.getOrDefault(k, ""));
            // the product adapters grey out a "(...)" part of new_price: the change from the first price, none yet
            e.put("new_price", p.getOrDefault("price", "") + " (0%)");
            e.put("old_price", "");
        }
        if (category.equals("advertisment_spot")) {
            // one media page per i: main_media<i> (+ video_thumbnail<i>), advert_text<i>; name, type and place are the adder's
            List<String> pages = new ArrayList<>(), texts = new ArrayList<>(), thumbnails = new ArrayList<>();
            for (int i = 0; p.containsKey("media_type" + i); i++) {
                pages.add(String.valueOf(e.getOrDefault("main_media" + i, "")));
                texts.add(p.getOrDefault("advert_text" + i, ""));
                if (e.containsKey("video_thumbnail" + i)) thumbnails.add(String.valueOf(e.get("video_thumbnail" + i)));
            }
            e.put("main_media", String.join("/", pages));
            e.put("advert_text", String.join("#-/-#", texts));
            e.put("video_thumbnail", String.join("/", thumbnails));
            Map<String, Object> adder = element("place".equals(p.get("adder")) ? "location" : "online_shop", toInt(p.get("id_of_place_adder")));
            if (adder != null) for (String k : new String[]{"name", "type", "map_icon", "country_id"}) e.put(k, adder.getOrDefault(k, ""));
        }
        elements.add(e);
        notices.added(e);
        return List.of(map("message", "success"));
    }

    Map<String, String> store(Map<String, byte[]> files, String prefix) throws IOException {
        Map<String, String> names = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            if (!f.getKey().startsWith(prefix)) continue;
            String base = "m" + nextMedia++;
            String original = String.valueOf(f.getKey());
            boolean video = original.matches("(main_media|small_ad_media)\\d*") && f.getValue().length > 8 && new String(f.getValue(), 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
            String file = video ? base + ".mp4" : base + ".jpg";
            Files.write(mediaDir.resolve(file), f.getValue());
            names.put(original, video ? file : base);
        }
        return names;
    }

    /** One category's elements as the app reads them, for this user: filtered by country and type, nearest first for the *_by_location_ calls. */
    List<Map<String, Object>> list(String category, Map<String, String> p, Map<String, Object> user, String locale, String typeParam) {
        String country = p.get("country");
        boolean allCountries = country == null || country.isBlank() || "all_countries".equals(p.get("country_content_loading_setting"));
        String type = typeParam == null ? null : p.get(typeParam);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : elements) {
            if (!category.equals(e.get("category")) || "deleted".equals(e.get("state")) || "canceled".equals(e.get("state"))) continue;
            Map<String, Object> c = country(toInt(e.get("country_id")));
            if (!allCountries && (c == null || !(country.equals(c.get("_en")) || country.equals(c.get("_fr"))))) continue;
            if (type != null && !type.isBlank() && !type.equals(e.get("type"))) continue;
            Map<String, Object> item = new LinkedHashMap<>(e);
            item.put("category_of_element", category);
            item.put("country", c == null ? "" : c.get("_" + locale));
            String key = seenCategory(category) + "/" + e.get("id");
            item.put("already_seen", user != null && seen.contains(user.get("id") + "/" + key) ? "yes" : "no");
            item.put("nb_seen", seenCount(seenCategory(category), toInt(e.get("id"))));
            item.put("subscribed", user != null && subscriptions.contains(user.get("id") + "/" + toInt(e.get("author_id"))) ? "yes" : "no");
            for (String k : TEXT_FIELDS) item.putIfAbsent(k, "");
            item.putIfAbsent("id_of_place_adder", 0);
            out.add(item);
        }
        if (p.containsKey("location_latitude")) {
            double lat = toDouble(p.get("location_latitude")), lon = toDouble(p.get("location_longitude"));
            out.sort(Comparator.comparingDouble(e -> Math.hypot(toDouble(e.get("location_latitude")) - lat, toDouble(e.get("location_longitude")) - lon)));
        }
        return out;
    }

    // ------------------------------------------------------------------ helpers

    /** A notification for a user (a row of its own, numbered), what happened given as access_notification_ keys and values. */
    public void notify(int userId, Object... keysAndValues) {
        Map<String, Object> n = map(keysAndValues);
        n.put("user_id", userId);
        n.put("read", false);
        n.put("group_id", nextNotification++);
        notifications.add(n);
    }

    /** Sets what the real server would change with time or moderation, e.g. a place's state "expiried". */
    public void setState(String category, int id, String state) {
        synchronized (this) { element(category, id).put("state", state); }
    }

    Map<String, Object> user(Map<String, String> p) {
        return userById(p.get("user_id"));
    }

    Map<String, Object> userById(Object id) {
        for (Map<String, Object> u : users) if (toInt(u.get("id")) == toInt(id)) return u;
        return null;
    }

    Map<String, Object> findLogin(String login) {
        for (Map<String, Object> u : users) if (login != null && login.equals(u.get("login"))) return u;
        return null;
    }

    Map<String, Object> country(int id) {
        for (Map<String, Object> c : countries) if (toInt(c.get("id")) == id) return c;
        return null;
    }

    Map<String, Object> element(String category, int id) {
        for (Map<String, Object> e : elements) if (category.equals(e.get("category")) && toInt(e.get("id")) == id) return e;
        return null;
    }

    static List<Object> localized(List<Map<String, Object>> rows, String locale, String idKey) {
        List<Object> out = new ArrayList<>();
        // under the key the app reads: "_" + its stored locale, empty after a log-out (English names then)
        for (Map<String, Object> r : rows) out.add(map(idKey, r.get(idKey), "_" + locale, r.getOrDefault("_" + locale, r.get("_en"))));
        return out;
    }

    /**
     * What every details screen reads of an element, for this user: the given fields as stored, its position ("lat/lng"),
     * locality, more images, author, state, seen mark and counts (seen, saved, comments).
     */
    Map<String, Object> details(Map<String, Object> e, int userId, String locale, String... fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : fields) out.put(k, e.getOrDefault(k, ""));
        Object lat = e.get("location_latitude"), lon = e.get("location_longitude");
        out.put("location", lat == null || lon == null ? "0/0" : lat + "/" + lon);
        out.put("locality", e.getOrDefault("locality_" + locale, ""));
        out.put("more_image", e.getOrDefault("image", ""));
        String category = String.valueOf(e.get("category"));
        int authorId = toInt(e.get("author_id")), id = toInt(e.get("id"));
        out.put("author_id", authorId);
        out.put("already_seen", seen.contains(userId + "/" + category + "/" + id) ? "yes" : "no");
        out.put("state", e.getOrDefault("state", "published"));
        out.put("nb_seen", seenCount(category, id));
        out.put("nb_added", savedCount(e));
        out.put("subscribed", subscriptions.contains(userId + "/" + authorId) ? "yes" : "no");
        out.put("nb_comment", (int) comments.stream().filter(c -> category.equals(c.get("category")) && toInt(c.get("element_id")) == id).count());
        out.put("contact_id", authorId);
        out.put("contact_photo", e.getOrDefault("author_photo", ""));
        out.put("contact_avatar", e.getOrDefault("author_name", ""));
        return out;
    }

    /** Whether the user may change or delete the element: its author, or the admin (user 1). */
    static boolean mayChange(Map<String, Object> e, int userId) {
        return e != null && userId != 0 && (userId == 1 || userId == toInt(e.get("author_id")));
    }

    int seenCount(String category, int id) {
        return (int) seen.stream().filter(s -> s.endsWith("/" + category + "/" + id)).count();
    }

    /** How many users saved the element (favourites, calendar, notes). */
    int savedCount(Map<String, Object> e) {
        return (int) saved.stream().filter(s -> s.endsWith("/" + e.get("category") + "/" + e.get("id"))).count();
    }

    /** One page of a list: size items from the offset start_id. */
    static <T> List<T> page(List<T> all, Map<String, String> p, int size) {
        int start = Math.min(toInt(p.get("start_id")), all.size());
        return new ArrayList<>(all.subList(start, Math.min(start + size, all.size())));
    }

    static int toInt(Object o) {
        try { return o == null ? 0 : Integer.parseInt(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    static double toDouble(Object o) {
        try { return o == null ? 0 : Double.parseDouble(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** A stored value as text, "" when missing. */
    static String str(Map<String, Object> m, String key) { return String.valueOf(m.getOrDefault(key, "")); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** JSON text of maps, lists, strings and numbers. */
    static final class Json {
        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                for (int i = 0; i < ((List<?>) o).size(); i++) { if (i > 0) b.append(','); write(((List<?>) o).get(i), b); }
                b.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                b.append(o);
            } else if (o == null) {
                b.append("null");
            } else {
                b.append('"');
                for (char c : o.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
