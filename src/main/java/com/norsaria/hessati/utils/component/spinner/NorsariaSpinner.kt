/*
 * Connects a Spinner to a NorsariaSpinnerAdapter and passes the user's pick to a Callback, with
 * row 0 treated as a hint. Construction alone activates it, because init installs the adapter and
 * registers this object as the selection listener.
 */
package com.norsaria.hessati.utils.component.spinner

import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

class NorsariaSpinner(
    spinner: Spinner,
    adapter: NorsariaSpinnerAdapter,
    private val callback: Callback,
    private val defaultHintColor: Int = Color.GRAY
) : AdapterView.OnItemSelectedListener {

    init {
        spinner.adapter = adapter
        spinner.onItemSelectedListener = this
    }

    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        val item = parent.getItemAtPosition(position) as String
        // position 0 is the hint row, so real items are reported shifted by one
        if (position > 0) {
            callback.onItemSelected(position - 1)
        } else {
          // When the hint row is the selection, its shown view is set to the hint colour; the cast
          // expects that row view to be a TextView.
          view?.let {
              (view as TextView).setTextColor(defaultHintColor)
          }
        }

    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    interface Callback {
        fun onItemSelected(position: Int)
    }

}
