// Stand-in for play-services-maps' com.google.android.gms.maps.MapsInitializer.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * The real one loads the maps renderer out of Google Play services and answers a ConnectionResult code; the
     * stand-in's classes need nothing loaded, so it answers ConnectionResult.SUCCESS (0).
     */
    public static int initialize(Context context) {
        return 0;
    }
}
