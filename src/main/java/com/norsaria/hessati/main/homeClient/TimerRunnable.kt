/*
 * Counts elapsed time in the R.id.time text view, one second per run. Each run reads the shown
 * HH:MM:SS text, adds a second with carry into minutes and hours, and writes it back padded and
 * passed through arabicToDecimal. It then posts itself on fragment.timerHandler again, so a single
 * post keeps it ticking until it is removed from that handler.
 */
package com.norsaria.hessati.main.homeClient

import android.widget.TextView
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.arabicToDecimal
import kotlin.jvm.internal.Ref

class TimerRunnable(private val fragment: MainFragment, private val date: Ref.ObjectRef<*>) : Runnable {

    override fun run() {
        fragment.mainActivity.runOnUiThread {
            fragment.requireView().findViewById<TextView>(R.id.time).apply {
                val t = text.split(":")
                var hours = 0
                var mins = 0
                var secs = 0
                try {
                    hours = t[0].toInt()
                    mins = t[1].toInt()
                    secs = t[2].toInt()
                } catch (e: Exception) {
                    // an unparsable time restarts the counter
                    hours = 0
                    mins = 0
                }
                // For example 00:05:59 becomes 00:06:00, and 00:59:59 becomes 01:00:00.
                if (secs == 59 && mins != 59) {
                    mins += 1
                    secs = 0
                } else if (secs == 59 && mins == 59) {
                    hours += 1
                    mins = 0
                    secs = 0
                } else {
                    secs += 1
                }
                fragment.requireView().findViewById<TextView>(R.id.time).apply {
                    text = ("%02d".format(hours) + ":" + "%02d".format(mins) + ":" + "%02d".format(secs)).arabicToDecimal()
                }
            }
        }
        // The next tick is queued right away, not after the UI update, so each run is about one
        // second after the previous one.
        fragment.timerHandler.postDelayed(this, 1000)
    }

}
