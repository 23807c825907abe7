/*
 * Gives each HTTP route a connection limit: routes with an entry in the map use their own value,
 * and all others get the default, which is 2 unless set otherwise.
 */
package httpclient.connpool;

import java.util.concurrent.ConcurrentHashMap;

import cz.msebera.android.httpclient.util.Args;
import cz.msebera.android.httpclient.conn.params.ConnPerRoute;

@Deprecated
public final class PerRouteMaxConnections implements ConnPerRoute {

    /**
     * Volatile so that a default changed by setDefaultMax is seen by threads calling
     * getMaxForRoute.
     */
    private volatile int defaultMax;

    private final ConcurrentHashMap<cz.msebera.android.httpclient.conn.routing.HttpRoute, Integer> routeMaxes;


    public PerRouteMaxConnections() {
        this(2);
    }

    public PerRouteMaxConnections(final int defaultMax) {
        super();
        this.routeMaxes = new ConcurrentHashMap<cz.msebera.android.httpclient.conn.routing.HttpRoute, Integer>();
        setDefaultMax(defaultMax);
    }

    @Override
    public int getMaxForRoute(final cz.msebera.android.httpclient.conn.routing.HttpRoute route) {
        // A null route fails here with an exception instead of a map lookup.
        Args.notNull(route, "HTTP route");
        final Integer max = this.routeMaxes.get(route);
        // A route mapped to 5 returns 5; an unmapped one returns the default.
        return max != null ? max.intValue() : this.defaultMax;
    }

    /**
     * Sets the maximum used for routes that have no limit of their own.
     *
     * @param max the default maximum number of connections per route
     */
    public void setDefaultMax(int max) {
        // Zero or a negative value is rejected with an exception, and the old default is kept.
        Args.positive(max, "Defautl max per route");
        this.defaultMax = max;
    }

    @Override
    public String toString() {
        return this.routeMaxes.toString();
    }

}
