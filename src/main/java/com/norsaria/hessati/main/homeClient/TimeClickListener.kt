/*
 * On click, opens a 24-hour time picker preset to the given hour and minute with a black accent
 * and hands the pick to a TimeSetListener; without a fragment manager nothing is shown.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View
import androidx.core.content.ContextCompat
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

class TimeClickListener(val fragment: MainFragment,private val hour:Int,private val minute:Int):View.OnClickListener {
    override fun onClick(p0: View?) {
        val timePickerDialog = TimePickerDialog.newInstance(
            TimeSetListener(this), hour, minute, true
        )
       timePickerDialog.accentColor = ContextCompat.getColor(fragment.requireActivity(),android.R.color.black)

        fragment.fragmentManager?.let { timePickerDialog.show(it, "Timepickerdialog") }
    }
}
