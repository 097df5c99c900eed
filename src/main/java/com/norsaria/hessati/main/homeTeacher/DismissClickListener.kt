/*
 * Dismisses the given AlertDialog whenever the view this listener is set on is clicked.
 */
package com.norsaria.hessati.main.homeTeacher

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissClickListener(private val alertDialog: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        alertDialog.dismiss()
    }
}
