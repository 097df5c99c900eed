/*
 * When the map camera comes to rest, this stores its target as JSON under the CenteredLocation key
 * in Hawk, then calls checkLocationService on the fragment held by the MapReadyCallback.
 */
package com.norsaria.hessati.main.homeTeacher

import com.google.android.gms.maps.GoogleMap
import com.google.gson.Gson
import com.norsaria.hessati.main.homeTeacher.HomeFragment.Companion.mMap
import com.orhanobut.hawk.Hawk

internal class CameraIdleListener(val mapReady: MapReadyCallback) : GoogleMap.OnCameraIdleListener{
    private val fragment get() = mapReady.fragment

    override fun onCameraIdle() {
        // camera stopped moving
        // save the camera target as the centered location

        val gson = Gson()
        val jsonCurrentLoc: String =
            gson.toJson(mMap?.cameraPosition?.target)

        Hawk.put("CenteredLocation", jsonCurrentLoc)
        fragment.checkLocationService()
    }
}
