package httpclient.connpool;

import java.util.concurrent.ConcurrentHashMap;

import r8.a_2;
import httpclient.connpool.b_2;

@Deprecated
public final class PerRouteMaxConnections implements b_2 {

    private volatile int defaultMax;

    private final ConcurrentHashMap<x7.b_2, Integer> routeMaxes;


    public PerRouteMaxConnections() {
        // With no argument the default limit per route is 2.
        this(2);
    }

    public PerRouteMaxConnections(final int defaultMax) {
        super();
        this.routeMaxes = new ConcurrentHashMap<x7.b_2, Integer>();
        setDefaultMax(defaultMax);
    }

    @Override
    public int a(final x7.b_2 route) {
        a_2.h(route, "HTTP route");
        final Integer max = this.routeMaxes.get(route);
        // A route with no entry of its own gets the default limit, read fresh on each call since
        // another thread may change it.
        return max != null ? max.intValue() : this.defaultMax;
    }

    /**
     * Sets the maximum used for routes that have no limit of their own.
     *
     * @param max the default maximum number of connections per route
     */
    public void setDefaultMax(int max) {
        a_2.i(max, "Defautl max per route");
        this.defaultMax = max;
    }

    @Override
    public String toString() {
        return this.routeMaxes.toString();
    }

}
