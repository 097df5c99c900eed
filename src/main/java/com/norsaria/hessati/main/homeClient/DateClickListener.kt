/*
 * On click, opens a date picker preset to the given year, month and day, with nothing before
 * minDate selectable and a black accent, and reports the pick to a DateSetListener.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View
import androidx.core.content.ContextCompat
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar

class DateClickListener(val fragment: MainFragment,private val year:Int,private val month: Int,private val day:Int,private val minDate: Calendar):View.OnClickListener {
    override fun onClick(p0: View?) {
        val datePickerDialog = DatePickerDialog.newInstance(
            DateSetListener(this), year,
            month,
            day
        )
        datePickerDialog.setMinDate(minDate)
        datePickerDialog.accentColor =  ContextCompat.getColor(fragment.requireActivity(), android.R.color.black)
        // When the fragment has no fragment manager, the picker is not shown at all.
        fragment.fragmentManager?.let { datePickerDialog.show(it, "Datepickerdialog") }
    }
}
