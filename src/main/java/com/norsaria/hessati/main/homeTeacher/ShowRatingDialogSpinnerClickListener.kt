/*
 * Forwards a click on the view it is attached to as a click on the dialog's rating-options
 * spinner, which opens its dropdown.
 */
package com.norsaria.hessati.main.homeTeacher

import android.view.View
import android.widget.Spinner

import com.norsaria.hessati.R

class ShowRatingDialogSpinnerClickListener(private val dialogView: View): View.OnClickListener {
    override fun onClick(view: View?) {
        dialogView.findViewById<Spinner>(R.id.spinner_rating_options).performClick()
    }
}
