// Stand-in for the app's web API (see ApiServer): the calls of events' and opportunities' screens: content, calendar and notes, cancel, delete, republish, suggestion.
package apistub;

import java.util.Map;

final class EventCalls implements ApiServer.Area {
    private final ApiServer server;

    EventCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        return null;
    }
}
