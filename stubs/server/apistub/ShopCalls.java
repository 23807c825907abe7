// Stand-in for the app's web API (see ApiServer): the calls of online shops', products' and small ads' screens: content, products, orders, shared products.
package apistub;

import java.util.Map;

final class ShopCalls implements ApiServer.Area {
    private final ApiServer server;

    ShopCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        return null;
    }
}
