// Stand-in for play-services-maps' com.google.android.gms.maps.model.LatLngBounds: a latitude/longitude
// rectangle (the places stand-in uses it to rank predictions inside the bounds first).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // The library rejects a southwest latitude above the northeast one with
        // IllegalArgumentException; this stub accepts any corners.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** True when the point lies inside; a box whose west edge is east of its east edge crosses the 180th meridian. */
    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false;
        if (southwest.longitude <= northeast.longitude)
            return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        return southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
    }
}
