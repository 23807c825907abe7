// Stand-in for the app's web API (see ApiServer): the calls of the map: populate_map_ and the version answer.
package apistub;

import java.util.Map;

final class MapCalls implements ApiServer.Area {
    private final ApiServer server;

    MapCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        return null;
    }
}
