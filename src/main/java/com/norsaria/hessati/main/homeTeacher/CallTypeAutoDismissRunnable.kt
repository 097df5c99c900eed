package com.norsaria.hessati.main.homeTeacher

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Auto-dismiss runnable that dismisses the dialog.
 *
 * @param alertDialog Reference to the AlertDialog to dismiss
 */
class CallTypeAutoDismissRunnable(
    private val alertDialog: Ref.ObjectRef<AlertDialog>
) : Runnable {
    override fun run() {
        // The Ref must hold the dialog by the time this runs, or !! throws.
        alertDialog.element!!.dismiss()
    }

}
