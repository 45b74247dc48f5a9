// Stand-in for AMap's GeocodeResult (com.amap.api.services.geocoder): named by the geocode listener only; this stand-in does reverse geocoding alone. Not the vendor's code.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
