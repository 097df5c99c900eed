/*
 * Dismisses the AlertDialog it was built with whenever the attached view is clicked, and does
 * nothing else.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class CancelLogoutClickListener internal constructor(private val alertDialog: AlertDialog)
    : View.OnClickListener {
    override fun onClick(view: View?) {
        alertDialog.dismiss()
    }

}
