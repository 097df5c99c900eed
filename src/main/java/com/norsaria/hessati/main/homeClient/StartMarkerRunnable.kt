/*
 * Builds a custom marker bitmap from the user's image and, in its callback, replaces the
 * fragment's start marker on the shared map with one at the current order's coordinates.
 */
package com.norsaria.hessati.main.homeClient

import android.graphics.Bitmap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.norsaria.hessati.utils.createCustomMarker

class StartMarkerRunnable (val fragment: MainFragment): Runnable{
    override fun run() {
        fragment.activity?.createCustomMarker(fragment.user?.image ?: ""){
            // The old marker is removed first, so an order without a location leaves no marker at
            // all.
            fragment.startMarker?.remove()
            fragment.startMarker = null

            if (MainFragment.myCurrentOrder?.latitude.isNullOrEmpty() || MainFragment.myCurrentOrder?.longitude.isNullOrEmpty())
                return@createCustomMarker

            fragment.startMarker = MainFragment.mMap?.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(
                Bitmap.createBitmap(it))
            ).position(LatLng(MainFragment.myCurrentOrder?.latitude?.toDouble() ?: 0.0, MainFragment.myCurrentOrder?.longitude?.toDouble() ?: 0.0)).zIndex(5.0f))


        }
    }

}
