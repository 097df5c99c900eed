/*
 * Configures the Google map once it is ready and wires the home screen's map behaviour to
 * MainFragment. It stores the map in the shared companion field, applies UI settings, zoom limits
 * and the raw style, then builds the user's marker image. It either centres on the fragment's
 * known location or triggers the current-location card. Camera and click listeners each get this
 * callback so they can reach the fragment through it.
 */
package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.os.Bundle
import android.widget.AutoCompleteTextView
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.MapStyleOptions
import com.norsaria.hessati.R
import com.norsaria.hessati.main.homeClient.MainFragment.Companion.mMap
import com.norsaria.hessati.main.teacherProfile.TeacherProfileActivity
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.createCustomMarker

class MapReadyCallback(val fragment: MainFragment) : OnMapReadyCallback {

    override fun onMapReady(map: GoogleMap) {
        // The map is stored in the companion before anything else so the listeners created below,
        // and other code reading MainFragment.mMap, see the same instance.
        mMap = map
        mMap?.apply {
            uiSettings.isMapToolbarEnabled = false
            uiSettings.isCompassEnabled = false
            uiSettings.isMyLocationButtonEnabled = false
            // Turning on the my-location layer needs location permission to have been granted, or
            // the Maps SDK throws a SecurityException.
            isMyLocationEnabled = true
            setMaxZoomPreference(LocationUtil.MaxMapZoom)
            setMinZoomPreference(LocationUtil.MinMapZoom)
            setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    fragment.requireActivity(), R.raw.style_json
                )
            )
            mapType = GoogleMap.MAP_TYPE_NORMAL
            setOnMyLocationChangeListener(InitMapLocationListener(this@MapReadyCallback))
        }

        // The marker bitmap is built from the user's image URL, or an empty string when there is
        // no user or image, and is handed to InitMapBitmapCallback when ready.
        createCustomMarker(
            fragment.mainActivity, fragment.user?.image
                ?: "", InitMapBitmapCallback(this)
        )
        // With a known location the address is reverse-geocoded and written both into the search
        // field and into the model, with latitude and longitude kept as strings.
        if (fragment.userLocation != null) {
            mMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    fragment.userLocation!!, LocationUtil.MapZoom
                )
            )
            val address = LocationUtil.getAddress(fragment.mainActivity, fragment.userLocation!!)
            fragment.requireView().findViewById<AutoCompleteTextView>(R.id.searchAddress)
                .setText(address)
            fragment.model.apply {
                this.address = address
                this.latitude = fragment.userLocation!!.latitude.toString()
                this.longitude = fragment.userLocation!!.longitude.toString()
            }
        } else {
            // With no location yet, the current-location card is clicked in code so its own click
            // handler runs.
            fragment.requireView().findViewById<CardView>(R.id.currentLocation).performClick()
        }

        mMap?.setOnCameraIdleListener(InitMapCameraIdleListener(this))

        mMap?.setOnMapClickListener(InitMapMapClickListener(this))

        mMap?.setOnCameraMoveListener(InitMapCameraMoveListener(this, map))

        mMap?.setOnCameraMoveStartedListener(InitMapCameraMoveStartedListener(this))

        // Any marker other than the user's own markers opens that teacher's profile
        mMap?.setOnMarkerClickListener { marker ->
            if (marker != fragment.mMarker &&
                marker != fragment.startMarker
            ) {
                // Teacher markers carry the teacher's user id as their title, which is passed on
                // as the "id" extra.
                val bData = Bundle().apply { putString("id", marker?.title) }
                fragment.mainActivity.startActivity(
                    Intent(
                        fragment.mainActivity,
                        TeacherProfileActivity::class.java
                    ).apply { flags = 0 }
                        .apply { putExtras(bData) }
                )
            }
            // Returning true consumes the click, so the map's default centring and info window
            // never happen, even for the user's own markers.
            true
        }
    }

}
