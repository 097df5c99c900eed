/*
 * Closes the wrapped alert dialog whenever it is run.
 */
package com.norsaria.hessati.main.homeClient

import androidx.appcompat.app.AlertDialog

class ShowCancelDismissRunnable (val alertDialog : AlertDialog) : Runnable{
    override fun run() {
        alertDialog.dismiss()
    }

}
