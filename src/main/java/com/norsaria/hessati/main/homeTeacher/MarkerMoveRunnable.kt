/*
 * Animates a map marker from a start to a final position in frames of about 16 ms. Each run works
 * out progress from elapsed uptime, moves the marker, and reposts the Runnable held in the shared
 * reference until progress reaches 1. At the end it sets visibility from the shared hide flag; if
 * the reference holds null, no further frame is posted.
 */
package com.norsaria.hessati.main.homeTeacher

import android.os.Handler
import android.os.SystemClock
import android.view.animation.Interpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.Ref

internal class MarkerMoveRunnable(
        private val start: Long,
        private val durationInMs: Float,
        private val interpolator: Interpolator,
        private val startPosition: LatLng,
        private val finalPosition: LatLng,
        private val myMarker: Marker,
        private val runnable: Ref.ObjectRef<Runnable?>,
        private val handler: Handler,
        private val hideMarker: Ref.BooleanRef
) : Runnable {

    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - start
        // Progress is linear in elapsed time: with durationInMs 1000 and 250 ms elapsed, t is
        // 0.25.
        val t = elapsed / durationInMs
        interpolator.getInterpolation(t)
        // At t 0.25 each coordinate is 75% of the start value plus 25% of the final value.
        val currentPosition = LatLng(
                startPosition.latitude * (1 - t) + finalPosition.latitude * t,
                startPosition.longitude * (1 - t) + finalPosition.longitude * t)
        myMarker.position = currentPosition
        // Repeat till progress is complete.
        if (t < 1) {
            // Post again 16ms later.
            this.runnable.element?.let { handler.postDelayed(it, 16) }
        } else {
            // The hide flag is read only here, so a hide request made during the animation takes
            // effect once the animation finishes.
            myMarker.isVisible = !hideMarker.element
        }
    }

}
