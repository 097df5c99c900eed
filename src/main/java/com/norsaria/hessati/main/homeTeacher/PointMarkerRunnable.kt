/*
 * Replaces the fragment's start marker with a point marker at the current order's location on the
 * shared map. createPointMarker supplies the source for the icon, and the callback builds a bitmap
 * from it before adding the marker.
 */
package com.norsaria.hessati.main.homeTeacher

import android.graphics.Bitmap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.norsaria.hessati.utils.createPointMarker

internal class PointMarkerRunnable(
    private val fragment: HomeFragment
) : Runnable {

    override fun run() {
        createPointMarker(fragment.activity!!) {
            // The old marker is removed first so only one start marker is on the map; if the map
            // is null, the field stays null.
            fragment.startMarker?.remove()
            fragment.startMarker = null
            fragment.startMarker =
                HomeFragment.mMap?.addMarker(
                    MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(it)))
                        .position(
                            LatLng(
                                HomeFragment.myCurrentOrder?.latitude?.toDouble() ?: 0.0,
                                HomeFragment.myCurrentOrder?.longitude?.toDouble() ?: 0.0
                            )
                        )
                        .anchor(.5f, .5f)
                        .zIndex(5f)
                )
        }
    }

}
