// Stand-in for the app's web API (see ApiServer): the calls of the dashboard: my lists, my account, wallet and withdrawal, subscribers, settings, help.
package apistub;

import java.util.Map;

final class DashboardCalls implements ApiServer.Area {
    private final ApiServer server;

    DashboardCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        return null;
    }
}
