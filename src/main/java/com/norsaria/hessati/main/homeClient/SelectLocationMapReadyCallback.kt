/*
 * Sets up the location-picker map once it is ready. It hides the toolbar, compass and my-location
 * button but keeps the device location layer on. It then attaches a location-change listener and a
 * camera-idle listener, which share this callback's fragment and first-fix flag.
 */
package com.norsaria.hessati.main.homeClient

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

import kotlin.jvm.internal.Ref

class SelectLocationMapReadyCallback(
    public val fragment: MainFragment,
    public val firstCurrentLocation: Ref.BooleanRef
) : OnMapReadyCallback {
    override fun onMapReady(googleMap: GoogleMap?) {

        googleMap?.uiSettings?.isMapToolbarEnabled = false
        googleMap?.uiSettings?.isCompassEnabled = false
        googleMap?.uiSettings?.isMyLocationButtonEnabled = false

        // The my-location layer must be on for the map to deliver device fixes to the listener
        // attached below.
        googleMap?.isMyLocationEnabled = true
        googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL

        // firstCurrentLocation is shared by reference, so when the listener clears it, later fixes
        // see the change.
        googleMap!!.setOnMyLocationChangeListener(
            SelectLocationMyLocationListener(
                this,
                googleMap
            )
        )
        googleMap.setOnCameraIdleListener(
            SelectLocationCameraIdleListener(
                this,
                googleMap
            )
        )
    }
}
