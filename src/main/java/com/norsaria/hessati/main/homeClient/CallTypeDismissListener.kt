/*
 * When the dialog is dismissed, this removes the given runnable from autoDismissHandler, so a
 * delayed dismiss posted with it cannot fire for a dialog that is already closed.
 */
package com.norsaria.hessati.main.homeClient

import android.content.DialogInterface
import android.os.Handler

internal class CallTypeDismissListener(
    private val autoDismissHandler: Handler,
    private val runnable: Runnable
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        autoDismissHandler.removeCallbacks(runnable)
    }

}
