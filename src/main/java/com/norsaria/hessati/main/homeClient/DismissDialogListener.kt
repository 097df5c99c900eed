/*
 * Dismisses whichever dialog reports the button click; a null dialog interface is ignored.
 */
package com.norsaria.hessati.main.homeClient

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        dialogInterface?.dismiss()
    }
}
