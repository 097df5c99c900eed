package com.norsaria.hessati.main.homeTeacher

import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * If logout never invokes its callback, the dialog remains showing.
 */
internal class LogoutClickListener(
    private val activity: HomeActivity,
    private val alertDialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Close the confirmation dialog once logout has completed
        activity.logout { alertDialog.dismiss() }
    }
}
