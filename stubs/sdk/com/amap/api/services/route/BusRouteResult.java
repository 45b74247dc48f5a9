// Stand-in for AMap's BusRouteResult (com.amap.api.services.route): named by the route listener only; this stand-in plans walks alone. Not the vendor's code.
package com.amap.api.services.route;

public class BusRouteResult {
}
