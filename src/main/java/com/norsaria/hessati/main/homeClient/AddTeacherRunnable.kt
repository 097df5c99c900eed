/*
 * Adds one teacher marker to the shared map. run asks createTeacherMarker to build an icon from
 * the profile image. In the callback it gets, it copies that bitmap into a marker placed at
 * finalPosition and titled with id, then keeps the result in the fragment's mMarkers list.
 */
package com.norsaria.hessati.main.homeClient

import android.graphics.Bitmap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.norsaria.hessati.utils.createTeacherMarker

internal class AddTeacherRunnable(
    private val fragment: MainFragment,
    private val teacherProfileImage: String,
    private val finalPosition: LatLng,
    private val id: String
) : Runnable {
    override fun run() {
            createTeacherMarker(fragment.mainActivity, teacherProfileImage) {
                // If MainFragment.mMap is null, addMarker is skipped and null is what gets added
                // to mMarkers.
                fragment.mMarkers.add(
                    MainFragment.mMap?.addMarker(
                        MarkerOptions()
                            .icon(
                                BitmapDescriptorFactory.fromBitmap(
                                    Bitmap.createBitmap(
                                        it
                                    )
                                )
                            )
                            .position(finalPosition)
                            .title(id)
                    )
                )
            }
    }

}
