package com.norsaria.hessati.main.homeTeacher

import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Click listener for Share button - selects share call type.
 *
 * @param result Callback to return the selected type
 * @param alertDialog Reference to the AlertDialog to dismiss
 */
class CallTypeShareClickListener(
    private val result: (String) -> Unit,
    private val alertDialog: Ref.ObjectRef<AlertDialog>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Reports the choice before dismissing; unlike the video listener, a null dialog in the
        // Ref only skips the dismiss.
        result("share")
        alertDialog.element?.dismiss()
    }

}
