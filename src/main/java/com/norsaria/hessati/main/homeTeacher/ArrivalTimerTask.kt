/*
 * Drives a one-second countdown: each run posts an ArrivalTimerTick to the UI thread to step the
 * shown time, then reposts the shared HomeFragment.runnableCodeForDescendingTimer on
 * descendingTimerHandler one second later.
 */
package com.norsaria.hessati.main.homeTeacher

import android.util.Log
import kotlin.jvm.internal.Ref

class ArrivalTimerTask(val fragment: HomeFragment) : Runnable {
    override fun run() {
        // Fresh holders are made on each run; the tick fills them from the on-screen text, so
        // nothing carries over between runs.
        val currentHoursValue = Ref.IntRef()
        val currentMinutesValue = Ref.IntRef()
        val currentSecondsValue = Ref.IntRef()
        fragment.activity!!.runOnUiThread(
            ArrivalTimerTick(
                this, currentHoursValue, currentMinutesValue, currentSecondsValue
            )
        )
        try {
            // When the shared runnable has been nulled, as CancelRunnable does, the throw lands in
            // the catch below and the loop stops.
            HomeFragment.descendingTimerHandler.postDelayed(
                HomeFragment.runnableCodeForDescendingTimer ?: throw KotlinNullPointerException(),
                1000L
            ) // 1000 milliseconds == 1 second
            Log.i("arrivalTimer", "counting " + this)
        } catch (e: KotlinNullPointerException) {
            Log.e(
                "runnableIsNull",
                " runnableCodeForDescendingTimer is null and KotlinNullPointerException occurred"
            )
        }
    }

}
