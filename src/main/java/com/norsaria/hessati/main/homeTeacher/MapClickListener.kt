/*
 * Calls hideKeyboard on the fragment's activity whenever the user taps the map; the tapped LatLng
 * is ignored.
 */
package com.norsaria.hessati.main.homeTeacher

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.norsaria.hessati.utils.hideKeyboard

internal class MapClickListener(val mapReady: MapReadyCallback) : GoogleMap.OnMapClickListener{
    private val fragment get() = mapReady.fragment

    override fun onMapClick(p0: LatLng) {
        fragment.homeActivity.hideKeyboard()
    }
}
