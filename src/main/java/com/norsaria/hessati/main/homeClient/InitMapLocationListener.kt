/*
 * Handles the map's my-location updates. While a teacher offer is picked, each update moves the
 * camera to the coming teacher's location. Only while firstCurrentLocation is true does an update
 * do more: it stores the position in the fragment and under three Hawk keys, clears teacher
 * markers and the teacher list on the UI thread, and enables location features. It also records
 * the change in the local database and registers the network state receiver.
 */
package com.norsaria.hessati.main.homeClient

import android.content.IntentFilter
import android.location.Location
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.norsaria.hessati.db.DatabaseHelper
import com.orhanobut.hawk.Hawk

class InitMapLocationListener(val outer: MapReadyCallback)
    : GoogleMap.OnMyLocationChangeListener {
    override fun onMyLocationChange(location: Location) {
        if (MainFragment.teacherOfferPicked) {
            outer.fragment.moveCameraToLocation(outer.fragment.comingTeacherCurrentLocation)
        }
        if (outer.fragment.firstCurrentLocation) {
            //  location found
            outer.fragment.userLocation = LatLng(
                location.latitude,
                location.longitude
            )
            Hawk.put(
                "CurrentLocation",
                Gson().toJson(outer.fragment.userLocation)
            )
            Hawk.put(
                "Location",
                Gson().toJson(outer.fragment.userLocation)
            )
            Hawk.put(
                "LatestLocation",
                Gson().toJson(outer.fragment.userLocation)
            )

            // to remove location of teachers after location changes
            outer.fragment.mainActivity?.runOnUiThread {
                // Each marker is removed from the map before the list is cleared, so no marker
                // stays drawn without a reference.
                for (mMarker in outer.fragment.mMarkers) {
                    mMarker?.remove()
                }
                outer.fragment.mMarkers.clear()
                outer.fragment.teachers.clear()
            }

            // Clearing the flag makes later updates skip this block while it stays false.
            outer.fragment.firstCurrentLocation = false

            outer.fragment.enabledLocation()

            val db = DatabaseHelper(outer.fragment.mainActivity)
            db.addChangeUserLocation(outer.fragment.user?.user_id, location.latitude, location.longitude)

            try {
                val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
                outer.fragment.mainActivity.registerReceiver(outer.fragment.mNetworkStateReceiver, intentFilter)

            } catch (e: Throwable) {

            }
        }
    }
}
