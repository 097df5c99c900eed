/*
 * Cancels the scheduled auto-dismiss callback on the handler once the dialog has closed.
 */
package com.norsaria.hessati.main.homeClient

import android.content.DialogInterface
import android.os.Handler

class ShowCancelDismissListener (val autoDismissHandler : Handler, val runnable: Runnable): DialogInterface.OnDismissListener{
    override fun onDismiss(dialog: DialogInterface) {
        autoDismissHandler.removeCallbacks(runnable)
    }


}
