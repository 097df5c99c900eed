/*
 * Removes the pending auto-dismiss runnable when the dialog closes, so the delayed callback does
 * not fire afterwards.
 */
package com.norsaria.hessati.main.homeTeacher

import android.content.DialogInterface
import android.os.Handler

class ShowCancelDialogDismissListener(private val autoDismissHandler: Handler, private val runnable: Runnable): DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        autoDismissHandler.removeCallbacks(runnable)
    }
}
