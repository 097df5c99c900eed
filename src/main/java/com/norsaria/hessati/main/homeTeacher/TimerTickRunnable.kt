/*
 * Advances the elapsed-time clock once a second. Each run adds one second to the hh:mm:ss text in
 * the time view on the UI thread. It then reposts itself on the fragment's timerHandler after 1000
 * ms, so it keeps ticking until its callbacks are removed from that handler.
 */
package com.norsaria.hessati.main.homeTeacher

import android.widget.TextView
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.arabicToDecimal
import kotlin.jvm.internal.Ref

internal class TimerTickRunnable(
    private val fragment: HomeFragment,
    private val lessonStartTime: Ref.ObjectRef<Any?>
) : Runnable {

    override fun run() {
        fragment.homeActivity.runOnUiThread {
            // advance the displayed hh:mm:ss counter by one second
            val dateSplit = fragment.requireView().findViewById<TextView>(R.id.time)
                ?.text?.split(":")
            if (dateSplit != null) {
                var hours: Int
                var minutes: Int
                var seconds = 0
                // If the text does not split into three numeric parts, hours and minutes become 0
                // and seconds stays 0, so the clock shows 00:00:01 after this tick.
                try {
                    hours = dateSplit[0].toInt()
                    minutes = dateSplit[1].toInt()
                    seconds = dateSplit[2].toInt()
                } catch (ignored: Exception) {
                    hours = 0
                    minutes = 0
                }
                // Carry examples: 00:10:59 becomes 00:11:00, and 01:59:59 becomes 02:00:00. Hours
                // have no upper bound.
                if (seconds == 59 && minutes != 59) {
                    minutes++
                    seconds = 0
                } else if (seconds == 59 && minutes == 59) {
                    hours++
                    minutes = 0
                    seconds = 0
                } else
                    seconds++
                fragment.requireView().findViewById<TextView>(R.id.time).text =
                    (String.format("%02d", hours) + ":" + String.format(
                        "%02d",
                        minutes
                    ) + ":" + String.format("%02d", seconds)).arabicToDecimal()
            }
        }
        // This repost sits outside runOnUiThread, so the next tick is scheduled even when the time
        // view or its text is missing.
        fragment.timerHandler.postDelayed(this, 1000)
    }
}
