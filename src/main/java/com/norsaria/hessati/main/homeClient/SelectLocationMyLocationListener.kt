/*
 * Reacts to device location fixes on the picker map. Every fix shows the centred point. Only the
 * first fix, guarded by the shared flag, moves the camera: it goes to the model's saved
 * coordinates, or to the device position when a saved coordinate is missing or zero.
 */
package com.norsaria.hessati.main.homeClient

import android.location.Location

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

class SelectLocationMyLocationListener(
    private val callback: SelectLocationMapReadyCallback,
    private val googleMap: GoogleMap
) : GoogleMap.OnMyLocationChangeListener {
    override fun onMyLocationChange(currentLocation: Location?) {
        MainFragment.showCenteredPoint()
        if (callback.firstCurrentLocation.element) {
            // The flag is cleared at once, so later fixes leave the camera where the user moved
            // it.
            callback.firstCurrentLocation.element = false
            // A null latitude or longitude becomes 0.0, which the next check treats as unset. For
            // example, latitude null and longitude 35.2 falls back to the device fix.
            callback.fragment.centeredLocation = LatLng(
                callback.fragment.model.latitude?.toDouble() ?: 0.toDouble(),
                callback.fragment.model.longitude?.toDouble() ?: 0.toDouble()
            )
            // Fall back to the device location when the saved point has a zero coordinate
            if (callback.fragment.centeredLocation?.latitude == 0.toDouble() || callback.fragment.centeredLocation?.longitude == 0.toDouble()) {
                callback.fragment.centeredLocation =
                    LatLng(currentLocation!!.latitude, currentLocation.longitude)
            }
            // centeredLocation is set directly before the camera moves, so the point is available
            // before the camera-idle listener updates it.
            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    callback.fragment.centeredLocation,
                    12f
                )
            )
        }
    }
}
