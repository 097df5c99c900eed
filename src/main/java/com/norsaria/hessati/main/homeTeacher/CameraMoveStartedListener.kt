/*
 * Hides the fragment's messageNotSupported text as soon as the map camera starts moving, whatever
 * reason code arrives in p0.
 */
package com.norsaria.hessati.main.homeTeacher

import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.norsaria.hessati.R

internal class CameraMoveStartedListener(val mapReady: MapReadyCallback) : GoogleMap.OnCameraMoveStartedListener {
    private val fragment get() = mapReady.fragment

    override fun onCameraMoveStarted(p0: Int) {
        fragment.requireView().findViewById<TextView>(R.id.messageNotSupported).visibility = View.GONE
    }
}
