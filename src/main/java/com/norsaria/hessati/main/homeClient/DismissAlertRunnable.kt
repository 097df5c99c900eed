/*
 * Dismisses the wrapped alert dialog whenever it is run, such as when posted to a Handler.
 */
package com.norsaria.hessati.main.homeClient

import androidx.appcompat.app.AlertDialog

class DismissAlertRunnable(
    private val alertDialog: AlertDialog
) : Runnable {

    override fun run() {
        alertDialog.dismiss()
    }
}
