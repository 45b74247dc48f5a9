// Part of the AMap search stand-in (no counterpart in the vendor's API): the small place table shipped beside it
// (places.txt) and the great-circle distance the search stand-ins share.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Places {
    private static final double EARTH_RADIUS = 6371000;
    private static List<Place> places;

    public static final class Place {
        public final String name, district, address;
        public final LatLonPoint point;

        Place(String name, String district, String address, LatLonPoint point) {
            this.name = name;
            this.district = district;
            this.address = address;
            this.point = point;
        }
    }

    private Places() {
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = Places.class.getResourceAsStream("/com/amap/api/services/places.txt")) {
                if (in == null) {
                    throw new IOException("places.txt is not on the classpath");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] f = line.split("\\|");
                    if (line.startsWith("#") || f.length < 3) {
                        continue;
                    }
                    list.add(new Place(f[0], f[1], f[2], f.length < 5 ? null
                            : new LatLonPoint(Double.parseDouble(f[3]), Double.parseDouble(f[4]))));
                }
            } catch (IOException e) {
                throw new IllegalStateException("place table missing", e);
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** Haversine distance in metres. */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
