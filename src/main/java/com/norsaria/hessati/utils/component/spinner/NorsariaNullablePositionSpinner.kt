/*
 * Puts the adapter on the spinner and becomes its selection listener, treating row 0 as a hint.
 * Choosing a real row passes its index minus one to the Callback. Choosing the hint row only greys
 * the shown text and does not call back.
 */
package com.norsaria.hessati.utils.component.spinner

import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

/**
 * Same hint shifting as NorsariaSpinner. The callback takes a nullable position, but this class
 * always passes a number.
 */
class NorsariaNullablePositionSpinner(
    spinner: Spinner,
    adapter: NorsariaSpinnerAdapter,
    private val callback: Callback,
    private val defaultHintColor: Int = Color.GRAY
) : AdapterView.OnItemSelectedListener {

    init {
        spinner.adapter = adapter
        // Spinner reports its initial selection, row 0, once it is laid out, and that call takes
        // the hint branch.
        spinner.onItemSelectedListener = this
    }

    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        // The cast means every adapter item must be a String, or it throws ClassCastException.
        val item = parent.getItemAtPosition(position) as String
        // position 0 is the hint row, so real items are reported shifted by one
        if (position > 0) {
            // Spinner row 3 reaches the callback as 2.
            callback.onItemSelected(position - 1)
        } else {
            // The view can be null here, so the hint colour is only applied when a row is shown.
            view?.let {
                (view as TextView).setTextColor(defaultHintColor)
            }
        }

    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    interface Callback {
        fun onItemSelected(position: Int?)
    }

}
