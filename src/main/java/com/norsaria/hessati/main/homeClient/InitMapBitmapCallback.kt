/*
 * Receives a rendered bitmap and pins it as the fragment's single marker at the map's current
 * camera target. Any earlier marker is removed first, so only one stays on the map. The black
 * centred-point image is then hidden, because the marker now shows that spot. Nothing happens if
 * the shared map, its camera position or its target is null.
 */
package com.norsaria.hessati.main.homeClient

import android.graphics.Bitmap
import android.widget.ImageView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.norsaria.hessati.R

class InitMapBitmapCallback(val outer: MapReadyCallback) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        MainFragment.mMap?.let { googleMap ->
            googleMap.cameraPosition?.let { cameraPosition ->
                cameraPosition.target?.let { cameraTarget ->
                    outer.fragment.mMarker?.remove()
                    outer.fragment.mMarker = null
                    outer.fragment.mMarker =
                        MainFragment.mMap?.addMarker(MarkerOptions().icon(
                            BitmapDescriptorFactory.fromBitmap(
                                Bitmap.createBitmap(
                                    bitmap
                                )
                            )
                        ).position(cameraTarget))
                    val img = outer.fragment.requireView().findViewById<ImageView>(R.id.black_centered_point)
                    img ?.visibility = ImageView.INVISIBLE
                }
            }
        }
    }
}
