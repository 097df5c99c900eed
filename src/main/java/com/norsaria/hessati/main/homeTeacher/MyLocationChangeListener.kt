/*
 * Handles each my-location fix from the map: it stores the fix on the fragment and as JSON under
 * CurrentLocation in Hawk, and calls moveCameraToLocation while studentPickedMyOffer is set. It
 * shows the currentLocation card only when the camera target differs from the fix. Two fragment
 * flags, cleared after use, gate one-time database and service work.
 */
package com.norsaria.hessati.main.homeTeacher

import android.location.Location
import android.view.View
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.norsaria.hessati.LocationService
import com.norsaria.hessati.R
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.isServiceRunning
import com.orhanobut.hawk.Hawk

internal class MyLocationChangeListener(val mapReady: MapReadyCallback) : GoogleMap.OnMyLocationChangeListener{
    private val fragment get() = mapReady.fragment

    override fun onMyLocationChange(p0: Location) {
        // This is set first because later steps read userLocation with !!.
        fragment.userLocation = LatLng(p0.latitude, p0.longitude)
        if (fragment.studentPickedMyOffer)
            fragment.moveCameraToLocation(fragment.userLocation!!)
        Hawk.put("CurrentLocation", Gson().toJson(fragment.userLocation))
        // First-fix pass: records the position through addChangeUserLocation, and starts
        // LocationService for an online user (online == "1") if it is not running. It then clears
        // the flag so later fixes skip this block.
        if(fragment.firstCurrentLocation){
            fragment.user?.user_id?.let {
                DatabaseHelper.getHelper(fragment.homeActivity)
                    .addChangeUserLocation(it, p0.latitude, p0.longitude)
            }
            if (!isServiceRunning(fragment.homeActivity, LocationService::class.java)) {
                fragment.user?.let {
                    if (it.online == "1") {
                        fragment.startLocation = true
                        fragment.startLocationService()
                    }
                }
            }
            fragment.firstCurrentLocation = false
            fragment.enabledLocation()
        }

        // Clears the flag on the first fix that finds it set with LocationService running, and
        // records that fix only for an online user.
        if (fragment.startProviderServiceFirstTime && isServiceRunning(fragment.homeActivity, LocationService::class.java)) {
            fragment.startProviderServiceFirstTime = false
            fragment.user?.let {
                if (it.online == "1") {
                    DatabaseHelper.getHelper(fragment.homeActivity)
                        .addChangeUserLocation(
                            fragment.user!!.user_id,
                            p0.latitude,
                            p0.longitude
                        )
                }
            }
        }

        // hide the "current location" button while the camera is already centered on the user
        if(LocationUtil.isSameLocation((HomeFragment.mMap as GoogleMap).cameraPosition.target, fragment.userLocation!!))
            fragment.requireView().findViewById<CardView>(R.id.currentLocation).visibility = View.GONE
        else
            fragment.requireView().findViewById<CardView>(R.id.currentLocation).visibility = View.VISIBLE
    }
}
