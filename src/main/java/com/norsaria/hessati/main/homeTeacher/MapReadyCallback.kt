/*
 * Configures the Google map once it is ready: it stores the map in HomeFragment's shared mMap,
 * sets the UI, zoom limits and style, then attaches the location, camera, click and marker
 * listeners. Each listener gets this callback and reaches the same HomeFragment through its
 * fragment property.
 */
package com.norsaria.hessati.main.homeTeacher

import androidx.cardview.widget.CardView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.MapStyleOptions
import com.norsaria.hessati.R
import com.norsaria.hessati.main.homeTeacher.HomeFragment.Companion.mMap
import com.norsaria.hessati.utils.LocationUtil

internal class MapReadyCallback(val fragment: HomeFragment) : OnMapReadyCallback {
    override fun onMapReady(p0: GoogleMap) {
        // This is assigned first so that the later mMap?. calls act on this map; the idle and
        // location listeners also read the map from this field.
        mMap = p0
        mMap?.uiSettings?.isMapToolbarEnabled = false
        mMap?.uiSettings?.isCompassEnabled = false
        mMap?.uiSettings?.isMyLocationButtonEnabled = false
        mMap?.isMyLocationEnabled = true
        mMap?.setMaxZoomPreference(LocationUtil.MaxMapZoom)
        mMap?.setMinZoomPreference(LocationUtil.MinMapZoom)

        mMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(fragment.homeActivity, R.raw.style_json))
        mMap?.mapType = GoogleMap.MAP_TYPE_NORMAL

        mMap?.setOnMyLocationChangeListener(MyLocationChangeListener(this))

        // If no user location is known yet, the currentLocation card is clicked from code instead
        // of animating the camera.
        fragment.userLocation?.let { location ->
            mMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    location, LocationUtil.MapZoom
                )
            )
        } ?: kotlin.run {
            fragment.requireView().findViewById<CardView>(R.id.currentLocation).performClick()
        }

        mMap?.setOnCameraIdleListener(CameraIdleListener(this))

        mMap?.setOnMapClickListener(MapClickListener(this))

        mMap?.setOnCameraMoveStartedListener(CameraMoveStartedListener(this))

        mMap?.setOnMarkerClickListener(MarkerClickListener(this))
    }
}
