package com.norsaria.hessati.main.homeTeacher

import android.content.DialogInterface
import android.os.Handler

/**
 * Dismiss listener for call type dialog - cleans up the auto-dismiss handler.
 *
 * @param handler Handler to remove callbacks from
 * @param runnable Runnable to remove
 */
class CallTypeDismissListener(
    private val handler: Handler,
    private val runnable: Runnable
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // Any dismissal cancels the pending auto-dismiss, so that runnable cannot run against an
        // already closed dialog.
        handler.removeCallbacks(runnable)
    }

}
