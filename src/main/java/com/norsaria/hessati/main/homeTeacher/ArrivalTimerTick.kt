/*
 * Steps the time_expected TextView back by one second. It reads the shown HH:MM:SS text, parses it
 * into the three holders, borrows from minutes or hours when seconds reach zero, and writes the
 * result back through arabicToDecimal. At 00:00:00 it calls calcTimeByDirection on the fragment
 * instead of decrementing.
 */
package com.norsaria.hessati.main.homeTeacher

import android.widget.TextView
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.arabicToDecimal
import kotlin.jvm.internal.Ref

internal class ArrivalTimerTick(
    private val task: ArrivalTimerTask,
    private val currentHoursValue: Ref.IntRef,
    private val currentMinutesValue: Ref.IntRef,
    private val currentSecondsValue: Ref.IntRef
) : Runnable {
    override fun run() {

        if (task.fragment.requireView()
                .findViewById<TextView>(R.id.time_expected) != null
        ) {

            val curStr = task.fragment.requireView()
                .findViewById<TextView>(R.id.time_expected).text
            val timeArr = curStr.split(":")

            // Text that does not split into three integer parts, such as fewer than two colons or
            // non-digit parts, resets the countdown to 00:00:00.
            try {
                currentHoursValue.element = Integer.parseInt(timeArr[0])
                currentMinutesValue.element = Integer.parseInt(timeArr[1])
                currentSecondsValue.element = Integer.parseInt(timeArr[2])

            } catch (e: Exception) {
                currentHoursValue.element = 0
                currentMinutesValue.element = 0
                currentSecondsValue.element = 0
            }

            // Borrow from minutes, so 01:10:00 becomes 01:09:59.
            if (currentSecondsValue.element == 0 && currentMinutesValue.element != 0) {
                currentSecondsValue.element = 59
                currentMinutesValue.element--
            } else if (currentSecondsValue.element == 0 && currentMinutesValue.element == 0 && currentHoursValue.element != 0) {
                currentSecondsValue.element = 59
                currentMinutesValue.element = 59
                currentHoursValue.element--
            } else if (currentSecondsValue.element == 0 && currentMinutesValue.element == 0 && currentHoursValue.element == 0) {
                // The countdown has finished, and the text below is still rewritten as 00:00:00
                // after this call.
                task.fragment. calcTimeByDirection()

            } else {
                currentSecondsValue.element--
            }
            // Each part is padded to two digits, so 5 seconds shows as 05.
            task.fragment.requireView()
                .findViewById<TextView>(R.id.time_expected).text =
                 arabicToDecimal(String.format("%02d", currentHoursValue.element).toString() +":"+ String.format(
                    "%02d",
                    currentMinutesValue.element
                ) +":"+
                        String.format("%02d", currentSecondsValue.element).toString())

        }

    }
}
