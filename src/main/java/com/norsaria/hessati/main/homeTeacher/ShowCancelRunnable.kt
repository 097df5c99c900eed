/*
 * Delayed task that dismisses the dialog, but only if it is still showing when run.
 */
package com.norsaria.hessati.main.homeTeacher

import androidx.appcompat.app.AlertDialog

class ShowCancelRunnable(private val alertDialog: AlertDialog): Runnable {
    override fun run() {
        if (alertDialog.isShowing) {
            alertDialog.dismiss()
        }
    }
}
