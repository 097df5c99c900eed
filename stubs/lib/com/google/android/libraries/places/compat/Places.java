// Stand-in for places-compat's com.google.android.libraries.places.compat.Places (the library is not served).
package com.google.android.libraries.places.compat;

import android.app.Activity;
import android.content.Context;

public final class Places {
    private Places() {
    }

    public static GeoDataClient getGeoDataClient(Activity activity) {
        return new GeoDataClient();
    }

    /** The options argument (PlacesOptions in the library) is only ever null here: the stand-in needs no API key. */
    public static GeoDataClient getGeoDataClient(Context context, Object options) {
        return new GeoDataClient();
    }
}
