// Stand-in for the app's web API (see ApiServer): the calls of conversations and messages, notifications, search, the notification service's calls.
package apistub;

import java.util.Map;

final class MessageCalls implements ApiServer.Area {
    private final ApiServer server;

    MessageCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        return null;
    }
}
