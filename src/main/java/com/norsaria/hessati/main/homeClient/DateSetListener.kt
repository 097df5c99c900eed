/*
 * Formats the picked date as dd-MM-yyyy, stores it in the fragment's date_schedule and shows it in
 * the date_text view.
 */
package com.norsaria.hessati.main.homeClient

import android.widget.TextView
import com.norsaria.hessati.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateSetListener(private val dateClick: DateClickListener):DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val  format =  SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
        // Date counts years from 1900
        val date=Date(year+100-2000,monthOfYear,dayOfMonth)
        dateClick.fragment.date_schedule =format.format(date)
       dateClick.fragment.view!!.findViewById<TextView>(R.id.date_text).text= dateClick.fragment.date_schedule
    }
}
