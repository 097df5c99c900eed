/*
 * Runs one tick of a descending arrival timer. It queues the display update on the activity's UI
 * thread, then reposts the shared companion runnable on the fragment's handler one second later,
 * so the countdown repeats.
 */
package com.norsaria.hessati.main.homeClient

import android.util.Log
import kotlin.KotlinNullPointerException

class ArrivalTimerRunnable(val fragment:MainFragment): Runnable {
    override fun run() {
        var currentHoursValue = 0
        var currentMinutesValue = 0
        var currentSecondsValue = 0

        // The three zeros are only starting values: ArrivalTimerUiUpdate replaces them with the
        // numbers parsed from the displayed text.
        fragment.mainActivity.runOnUiThread(ArrivalTimerUiUpdate(this, currentHoursValue, currentMinutesValue, currentSecondsValue))
        try {
            // If the companion runnable is null, the error is logged and no next tick is
            // scheduled.
            fragment.descendingTimerHandler.postDelayed(
                MainFragment.runnableCodeForDescendingTimer ?: throw KotlinNullPointerException(), 1000)
            Log.i("arrivalTimer","counting $this")
        } catch(e: KotlinNullPointerException) {
            Log.e("runnableIsNull","" +
                    " runnableCodeForDescendingTimer is null and KotlinNullPointerException occurred")
        }
    }
}
