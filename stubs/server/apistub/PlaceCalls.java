// Stand-in for the app's web API (see ApiServer): the calls of a place's screen: its content, favourites, the events, opportunities and shops held there, delete, republish, suggestion.
package apistub;

import java.util.Map;

final class PlaceCalls implements ApiServer.Area {
    private final ApiServer server;

    PlaceCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        return null;
    }
}
