// Stand-in for places-compat's com.google.android.libraries.places.compat.PlaceBufferResponse: the places found
// by GeoDataClient.getPlaceById, in the order of the ids asked for.
package com.google.android.libraries.places.compat;

import java.util.List;

public final class PlaceBufferResponse {
    private final List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = places;
    }

    public int getCount() {
        return places.size();
    }

    public Place get(int index) {
        return places.get(index);
    }
}
