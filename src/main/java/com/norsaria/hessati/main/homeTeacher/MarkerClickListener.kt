/*
 * Toggles marker info windows through the fragment's lastOpenned: tapping the open marker closes
 * it, and tapping another marker closes the old window and opens the new one.
 */
package com.norsaria.hessati.main.homeTeacher

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

internal class MarkerClickListener(val mapReady: MapReadyCallback) : GoogleMap.OnMarkerClickListener {
    private val fragment get() = mapReady.fragment

    override fun onMarkerClick(p0: Marker): Boolean {

        if (fragment.lastOpenned != null) {
            fragment.lastOpenned?.hideInfoWindow();
            if (fragment.lastOpenned != null && fragment.lastOpenned!!.equals(p0)) {
                fragment.lastOpenned = null;
                return true;
            }
        }
        p0.showInfoWindow();
        fragment.lastOpenned = p0;

        // Returning true consumes the tap, so the map skips its default marker handling.
        return true;    }
}
