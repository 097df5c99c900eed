/*
 * Shows or hides the current-location button while the camera moves. It compares the first eight
 * characters of the string form of the user's and the camera target's latitude and longitude.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.GoogleMap
import com.norsaria.hessati.R

class InitMapCameraMoveListener(val outer: MapReadyCallback, val googleMap: GoogleMap) : GoogleMap.OnCameraMoveListener {
    override fun onCameraMove() {
        // hide the current-location button while the camera is centred on the user's location
        if (outer.fragment.userLocation?.latitude.toString().count() >= 8 &&
            googleMap.cameraPosition?.target?.latitude.toString().count() > 8 &&
            outer.fragment.userLocation?.longitude.toString().count() >= 8 &&
            googleMap.cameraPosition?.target?.longitude.toString().count() > 8
        )
            // Example: 24.71365 and 24.713659 share the prefix 24.71365, so the button is hidden;
            // changing the fifth decimal makes it visible again.
            if (outer.fragment.userLocation?.latitude.toString().subSequence(0, 8) ==
                googleMap.cameraPosition?.target?.latitude.toString().subSequence(0, 8) &&
                outer.fragment.userLocation?.longitude.toString().subSequence(0, 8) ==
                googleMap.cameraPosition?.target?.longitude.toString().subSequence(0, 8)
            )
                outer.fragment.requireView().findViewById<CardView>(R.id.currentLocation).visibility =
                    View.GONE
            else
                outer.fragment.requireView().findViewById<CardView>(R.id.currentLocation).visibility =
                    View.VISIBLE
    }
}
