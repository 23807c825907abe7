// Stand-in for the app's web API (see ApiServer): the calls of accounts: sign in, sign up, activation and recovery codes, new password.
package apistub;

import java.util.Map;

final class AccountCalls implements ApiServer.Area {
    private final ApiServer server;

    AccountCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        return null;
    }
}
