// Stand-in for the app's web API (see ApiServer): the calls of the map: populate_map_.
package apistub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MapCalls implements ApiServer.Area {
    private final ApiServer server;

    MapCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) throws java.io.IOException {
        if (name.equals("populate_map_")) return populateMap(p, user);
        return null;
    }

    /**
     * The places, opportunities and events that have a position: those of the user's country ("by_my_country") or of every country;
     * events that are over only with the "pnf" (past, now and future) setting. Each item says whether it lies in the user's country.
     */
    private Map<String, Object> populateMap(Map<String, String> p, Map<String, Object> user) {
        int userCountry = user == null ? 0 : ApiServer.toInt(user.get("user_country_id"));
        boolean myCountry = "by_my_country".equals(p.get("map_populating_setting"));
        String today = LocalDate.now().toString();
        Map<String, Object> out = new LinkedHashMap<>();
        String[][] keys = {{"location", "name", "description", "map_icon"}, {"opportunity", "type", "name", "map_icon"},
                {"event", "name", "type", "main_media"}};
        for (String[] k : keys) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> e : server.elements) {
                boolean inCountry = ApiServer.toInt(e.get("country_id")) == userCountry;
                if (!k[0].equals(e.get("category")) || (myCountry && !inCountry) || "deleted".equals(e.get("state")) || "canceled".equals(e.get("state"))) continue;
                Map<String, Object> item = ApiServer.map("id", e.get("id"), "location_latitude", ApiServer.toDouble(e.get("location_latitude")),
                        "location_longitude", ApiServer.toDouble(e.get("location_longitude")));
                for (int i = 1; i < k.length; i++) item.put(k[i], String.valueOf(e.getOrDefault(k[i], "")));
                item.put("map_populating_setting", inCountry ? "by_my_country" : "whole_world");
                if (k[0].equals("event")) {
                    String start = day(e.get("start_date")), end = day(e.get("end_date"));
                    if (!"pnf".equals(p.get("event_loading_setting")) && (end.isEmpty() ? start : end).compareTo(today) < 0) continue;
                    item.put("start_date", start);
                    item.put("color", start.compareTo(today) <= 0 ? "green" : "orange");
                }
                items.add(item);
            }
            out.put(k[0], items);
        }
        return out;
    }

    /** "YYYY-MM-DD" of a stored date, "" for none or "end_date_undefinite". */
    private static String day(Object date) {
        String d = String.valueOf(date);
        return d.matches("\\d{4}-\\d{2}-\\d{2}.*") ? d.substring(0, 10) : "";
    }
}
