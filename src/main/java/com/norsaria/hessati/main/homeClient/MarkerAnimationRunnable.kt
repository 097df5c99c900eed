/*
 * Moves a map marker from its start to its final position, one step per run. Each step turns
 * elapsed time into an interpolated fraction and blends the coordinates linearly. It then reposts
 * the runnable held in the shared reference until the duration passes, and the last step sets
 * visibility from the shared hide flag.
 */
package com.norsaria.hessati.main.homeClient

import android.os.Handler
import android.os.SystemClock
import android.view.animation.Interpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.Ref

class MarkerAnimationRunnable(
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
        val t = elapsed / durationInMs
        val v = interpolator.getInterpolation(t)

        // At v = 0.25, each coordinate is three quarters start plus one quarter final.
        val currentPosition = LatLng(
            startPosition.latitude * (1 - v) + finalPosition.latitude * v,
            startPosition.longitude * (1 - v) + finalPosition.longitude * v
        )
        myMarker.position = currentPosition

        // Re-post roughly once per frame until the duration has elapsed
        if (t < 1) {
            // If the shared reference holds null, nothing is reposted and the loop ends.
            runnable.element?.let { handler.postDelayed(it, 16) }
        } else {
            myMarker.isVisible = !hideMarker.element
        }
    }
}
