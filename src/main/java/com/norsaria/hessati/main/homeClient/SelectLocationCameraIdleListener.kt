/*
 * Each time the map camera stops moving, stores the current target at the view's centre as the
 * fragment's centeredLocation. The picked point therefore follows the user's panning.
 */
package com.norsaria.hessati.main.homeClient

import com.google.android.gms.maps.GoogleMap

class SelectLocationCameraIdleListener(
    private val callback: SelectLocationMapReadyCallback,
   private val googleMap: GoogleMap
) : GoogleMap.OnCameraIdleListener {
    override fun onCameraIdle() {
        callback.fragment.centeredLocation = googleMap.cameraPosition?.target
    }
}
