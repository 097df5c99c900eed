/*
 * When the camera stops, stores the map centre as the chosen spot. The target is saved as JSON
 * under CenteredLocation in Hawk, turned into an address for the search field and the model, and
 * its coordinates are copied into the model. The fragment then rechecks the location service.
 */
package com.norsaria.hessati.main.homeClient

import android.widget.AutoCompleteTextView
import com.google.android.gms.maps.GoogleMap
import com.google.gson.Gson
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.LocationUtil
import com.orhanobut.hawk.Hawk

class InitMapCameraIdleListener(val outer: MapReadyCallback)
    : GoogleMap.OnCameraIdleListener {
    override fun onCameraIdle() {
        val gson = Gson()
        val markerLocation =
            MainFragment.mMap?.cameraPosition ?.target
        
        Hawk.put("CenteredLocation",
            gson.toJson(markerLocation))
        val markerAddress = LocationUtil.getAddress(outer.fragment.mainActivity,
            MainFragment.mMap?.cameraPosition ?.target)
        outer.fragment.requireView().findViewById<AutoCompleteTextView>(R.id.searchAddress).setText(markerAddress)
        outer.fragment.model.address = markerAddress

        // If the map or the target is null, these fields become the string "null".
        outer.fragment.model.latitude = MainFragment.mMap?.cameraPosition ?.target ?.latitude.toString()
        outer.fragment.model.longitude = MainFragment.mMap?.cameraPosition ?.target ?.longitude.toString()
        outer.fragment.checkLocationService()
    }
}
