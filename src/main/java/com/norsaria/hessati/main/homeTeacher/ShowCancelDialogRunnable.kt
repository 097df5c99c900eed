/*
 * Delayed task that dismisses the given dialog when its handler runs it.
 */
package com.norsaria.hessati.main.homeTeacher

import androidx.appcompat.app.AlertDialog

class ShowCancelDialogRunnable(private val alertDialog: AlertDialog): Runnable {
    override fun run() {
        alertDialog.dismiss()
    }
}
