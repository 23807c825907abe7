// Stand-in for the app's web API (see ApiServer): the calls of what every details screen shares: comments, subscriptions, reports, who saw and added, share links, media deletion.
package apistub;

import java.util.Map;

final class SocialCalls implements ApiServer.Area {
    private final ApiServer server;

    SocialCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        return null;
    }
}
