/*
 * Supplies string rows for NorsariaSpinner and styles the drop-down so that row 0 reads as a grey,
 * centred hint. Each row is built by ArrayAdapter, then given its text and dp-based padding on the
 * child with id item.
 */
package com.norsaria.hessati.utils.component.spinner

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.norsaria.hessati.utils.convertDpToPx

open class NorsariaSpinnerAdapter(
    val activity: Activity,
    val layout: Int,
    val data: List<String>,
    val item: Int
) :
    ArrayAdapter<String>(activity, layout, data) {

    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val row: View = super.getDropDownView(position, convertView, parent)

        (row as TextView).run {
            // Both branches set colour and gravity because ArrayAdapter may pass back a recycled
            // convertView, so a reused hint row would otherwise keep its grey, centred look.
            if (position == 0) {
                setTextColor(Color.GRAY)
                gravity = Gravity.CENTER_HORIZONTAL
            } else {
                setTextColor(Color.BLACK)
                gravity = Gravity.NO_GRAVITY
            }
        }

        row.findViewById<TextView>(item).also {
            it.text = data[position].toString()
            it.setPadding(
                activity.convertDpToPx(16),
                activity.convertDpToPx(8),
                activity.convertDpToPx(16),
                activity.convertDpToPx(8)
            )
        }
        return row
    }


    // the first row is the hint and cannot be picked
    override fun isEnabled(position: Int): Boolean {
        return position != 0
    }
}
