package com.norsaria.hessati.main.homeTeacher

import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Click listener for Video button - selects video call type.
 *
 * @param result Callback to return the selected type
 * @param alertDialog Reference to the AlertDialog to dismiss
 */
class CallTypeVideoClickListener(
    private val result: (String) -> Unit,
    private val alertDialog: Ref.ObjectRef<AlertDialog>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Reports the choice first, then dismisses; the Ref must already hold the dialog or the !!
        // throws.
        result("video")
        alertDialog.element!!.dismiss()
    }

}
