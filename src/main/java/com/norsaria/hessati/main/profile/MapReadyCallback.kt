/*
 * Configures the Google map once it is ready and keeps activity.centeredLocation in step with it.
 * The first location update, guarded by the shared firstCurrentLocation flag, moves the camera to
 * zoom 12 on the saved user coordinates or, failing those, the device location; after that each
 * camera stop writes the camera target back.
 */
package com.norsaria.hessati.main.profile

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import kotlin.jvm.internal.Ref

class MapReadyCallback(private val activity: ProviderProfileActivity, private val firstCurrentLocation: Ref.BooleanRef):OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap?) {
        map?.uiSettings?.isMapToolbarEnabled = false
        map?.uiSettings?.isCompassEnabled = false
        map?.uiSettings?.isMyLocationButtonEnabled = false
        map?.isMyLocationEnabled = true
        map?.mapType = GoogleMap.MAP_TYPE_NORMAL
        map!!.setOnMyLocationChangeListener {
            // Clearing the flag at once makes this block run for only one location update.
            if (firstCurrentLocation.element) {
                firstCurrentLocation.element = false
                // Saved coordinates are used only when both strings are non-empty; otherwise (0,0)
                // is set so the check below switches to the device fix.
                activity.centeredLocation = if (!(activity.userModel?.latitude.isNullOrEmpty() || activity.userModel?.longitude.isNullOrEmpty()))
                    LatLng(activity.userModel?.latitude?.toDouble() ?: 0.00, activity.userModel?.longitude?.toDouble() ?: 0.00) else LatLng(0.0,0.0)
                // Fall back to the device location when the saved one has a zero coordinate
                if (activity.centeredLocation?.latitude == 0.0 || activity.centeredLocation?.longitude == 0.0)
                    activity.centeredLocation = LatLng(it.latitude, it.longitude)
                map?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        activity.centeredLocation,
                        12f
                    )
                )
            }
        }
        map.setOnCameraIdleListener { activity.centeredLocation = map.cameraPosition?.target }
    }
}
