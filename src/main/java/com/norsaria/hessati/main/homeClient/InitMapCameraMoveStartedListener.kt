/*
 * When the user starts moving the map, shows the black centred-point image, hides the
 * not-supported message and removes the pinned marker, undoing what InitMapBitmapCallback sets up.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.norsaria.hessati.R

class InitMapCameraMoveStartedListener(val outer: MapReadyCallback) : GoogleMap.OnCameraMoveStartedListener {
    override fun onCameraMoveStarted(i: Int) {
        val img = outer.fragment.requireView().findViewById<ImageView>(R.id.black_centered_point)
        img?.visibility = ImageView.VISIBLE
        outer.fragment.requireView().findViewById<TextView>(R.id.messageNotSupported).visibility = View.GONE
        outer.fragment.mMarker?.remove()
        outer.fragment.mMarker = null
    }
}
