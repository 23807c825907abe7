// Stand-in for the app's web API (see ApiServer): the calls of the owner's editing calls for places, events, opportunities, shops, products and small ads.
package apistub;

import java.util.Map;

final class EditCalls implements ApiServer.Area {
    private final ApiServer server;

    EditCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        return null;
    }
}
