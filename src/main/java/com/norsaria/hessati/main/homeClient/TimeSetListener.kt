/*
 * Formats the picked hour and minute as HH:mm, stores the text in the fragment's time_schedule and
 * shows it in the time_text view.
 */
package com.norsaria.hessati.main.homeClient

import android.widget.TextView
import com.norsaria.hessati.R
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.sql.Time
import java.text.SimpleDateFormat
import java.util.Locale

class TimeSetListener(private val timeClick: TimeClickListener):TimePickerDialog.OnTimeSetListener {
  override fun onTimeSet(view:TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int) {

    val format = SimpleDateFormat("HH:mm", Locale.ENGLISH)
    // The picker's seconds are dropped; for example, hour 9 and minute 5 become 09:05.
    val time=Time(hourOfDay, minute, 0)

    timeClick.fragment.time_schedule=format.format(time)

    timeClick.fragment.view!!.findViewById<TextView>(R.id.time_text).text= timeClick.fragment.time_schedule

  }
}
