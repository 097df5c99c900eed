package com.norsaria.hessati.main.homeTeacher

import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Click listener for Cancel button - dismisses the dialog.
 */
class CallTypeCancelClickListener(private val alertDialog: Ref.ObjectRef<AlertDialog>) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Only closes the dialog; no call type is passed back to the caller.
        alertDialog.element?.dismiss()
    }

}
