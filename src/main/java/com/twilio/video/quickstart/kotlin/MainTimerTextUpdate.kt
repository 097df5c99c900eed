/*
 * Reads the hh:mm:ss text of the time view, adds one second with carry into minutes and hours, and
 * writes the new value back to the same view.
 */
package com.twilio.video.quickstart.kotlin

import android.widget.TextView
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.arabicToDecimal

internal class MainTimerTextUpdate(private val task: MainTimerTask) : Runnable {
    override fun run() {
        val output = task.activity.findViewById<TextView>(R.id.time).text.split(":")
        // Parse the current hh:mm:ss value
        var hour: Int
        var minute: Int
        var seconds: Int
        try {
            hour = output[0].toInt()
            minute = output[1].toInt()
            seconds = output[2].toInt()
        } catch  (e: Exception) {
            // Any parse failure, including text with fewer than three colon parts, resets to zero,
            // so this tick displays 00:00:01.
            hour = 0
            minute = 0
            seconds = 0
        }
        // Example: 02:05:59 becomes 02:06:00, while 02:59:59 falls to the next branch and becomes
        // 03:00:00.
        if (seconds == 59 && minute != 59) {
            minute ++
            seconds = 0
        } else if (seconds == 59 && minute == 59) {
            hour ++
            minute = 0
            seconds = 0
        } else {
            seconds++
        }
        // set the new time to TextView UI
        val second = "%02d".format(seconds)
        val minut = "%02d".format(minute)
        val hours = "%02d".format(hour)
        // Padding gives two-digit fields such as 03:00:00; the string goes through arabicToDecimal
        // before being shown.
        task.activity.findViewById<TextView>(R.id.time).text = arabicToDecimal("$hours:$minut:$second")
    }
}
