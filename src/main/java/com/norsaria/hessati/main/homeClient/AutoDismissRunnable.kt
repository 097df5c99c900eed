/*
 * Dismisses the dialog in the shared box when run; an empty box makes the !! throw.
 */
package com.norsaria.hessati.main.homeClient

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class AutoDismissRunnable(private val alertDialog: Ref.ObjectRef<AlertDialog?>) : Runnable {

    override fun run() {
        alertDialog.element!!.dismiss()
    }

}
