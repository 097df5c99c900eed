/*
 * Counts down the hh:mm:ss text in the expected-time view by one second on the UI thread. It
 * parses the current text and borrows from minutes or hours when seconds are zero. When all three
 * parts are zero, it asks the fragment to recalculate the time from the coming teacher's location.
 * The result is written back zero-padded through arabicToDecimal.
 */
package com.norsaria.hessati.main.homeClient

import android.widget.TextView
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.arabicToDecimal

class ArrivalTimerUiUpdate(
    val outer: ArrivalTimerRunnable,
    var currentHoursValue: Int,
    var currentMinutesValue: Int,
    var currentSecondsValue: Int,

) : Runnable {
    override fun run() {
        val timeExpected = outer.fragment.requireView().findViewById<TextView>(R.id.time_expected)
        val currentTime = timeExpected.text.split(":")
        // Text without three integer parts, either missing parts or non-digit characters, falls
        // into the catch and counts as 00:00:00, which leads to the recalculation branch.
        try {
            currentHoursValue = currentTime[0].toInt()
            currentMinutesValue = currentTime[1].toInt()
            currentSecondsValue = currentTime[2].toInt()
        } catch (e: Exception) {
            currentHoursValue = 0
            currentMinutesValue = 0
            currentSecondsValue = 0
        }
        // count down one second; once it reaches zero the arrival time is recalculated
        when {
            // Example: 00:05:00 takes this branch and becomes 00:04:59, while 01:00:00 takes the
            // next branch and becomes 00:59:59.
            currentSecondsValue == 0 && currentMinutesValue != 0 -> {
                currentSecondsValue = 59
                currentMinutesValue -= 1
            }
            currentSecondsValue == 0 && currentMinutesValue == 0 && currentHoursValue != 0 -> {
                currentSecondsValue = 59
                currentMinutesValue = 59
                currentHoursValue -= 1
            }
            currentSecondsValue == 0 && currentMinutesValue == 0 && currentHoursValue == 0 -> {
                outer.fragment.calcTimeByDirection(outer.fragment.comingTeacherCurrentLocation)
            }
            else -> {
                currentSecondsValue -= 1
            }
        }
        outer.fragment.requireView().findViewById<TextView>(R.id.time_expected).text =
            arabicToDecimal("${String.format("%02d", currentHoursValue)}" +
                    ":${String.format("%02d", currentMinutesValue)}" +
                    ":${String.format("%02d", currentSecondsValue)}")
    }
}
