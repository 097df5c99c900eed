package com.norsaria.hessati.main.homeTeacher

import android.app.Activity
import android.graphics.Bitmap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.norsaria.hessati.utils.createTeacherMarker

/**
 * Helper class for adding student markers with custom profile images.
 *
 * @property fragment The HomeFragment for Android context
 * @property studentProfileImage URL of the student's profile image
 * @property finalPosition LatLng position for the marker
 */
class AddStudentMarkerRunnable(
    private val fragment: HomeFragment,
    private val studentProfileImage: String,
    private val finalPosition: LatLng
) : Runnable {
    /**
     * Must run while the fragment is attached, since a null activity fails the cast. The marker is
     * added only when createTeacherMarker delivers its bitmap; with HomeFragment.mMap null, a null
     * entry goes into mMarkers.
     */
    override fun run() {
        (fragment.activity as Activity).createTeacherMarker(studentProfileImage, onReady = {
            fragment.mMarkers.add(
                HomeFragment.mMap?.addMarker(
                    MarkerOptions().icon(
                        BitmapDescriptorFactory.fromBitmap(
                            Bitmap.createBitmap(
                                it
                            )
                        )
                    ).position(finalPosition)
                )
            )
        })
    }

}
