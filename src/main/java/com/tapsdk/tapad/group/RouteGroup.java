/*
 * Holds the route configs passed in, keeping the same list instance rather than a copy.
 */
package com.tapsdk.tapad.group;

import java.util.List;

public final class RouteGroup {
    public final List<RouteConfig> routes;

    public RouteGroup(String requestId, List<RouteConfig> routes) {
        this.routes = routes;
    }
}
