/*
 * Hides the soft keyboard whenever the user taps anywhere on the map; the tapped coordinates are
 * ignored.
 */
package com.norsaria.hessati.main.homeClient

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.norsaria.hessati.utils.hideKeyboard

class InitMapMapClickListener(val outer: MapReadyCallback): GoogleMap.OnMapClickListener {
    override fun onMapClick(latLng: LatLng) {
        hideKeyboard(outer.fragment.mainActivity)
    }
}
