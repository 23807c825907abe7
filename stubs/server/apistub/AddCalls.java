// Stand-in for the app's web API (see ApiServer): the calls of the adding wizards: type lists and the add_* uploads beyond the generic ones in ApiServer.
package apistub;

import java.util.Map;

final class AddCalls implements ApiServer.Area {
    private final ApiServer server;

    AddCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        return null;
    }
}
