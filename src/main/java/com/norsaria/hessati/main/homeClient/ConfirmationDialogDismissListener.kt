/*
 * Cancels the runnable still queued on the given handler once the dialog it listens to is
 * dismissed, whatever dismissed it.
 */
package com.norsaria.hessati.main.homeClient

import android.content.DialogInterface
import android.os.Handler

class ConfirmationDialogDismissListener(
    private val autoDismissHandler: Handler,
    private val runnable: Runnable
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        autoDismissHandler.removeCallbacks(runnable)
    }
}
