// Stand-in for places-compat's com.google.android.libraries.places.compat.Place (the library is not served):
// a place from the small table the stand-in GeoDataClient ships.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    private final LatLng latLng;

    Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
