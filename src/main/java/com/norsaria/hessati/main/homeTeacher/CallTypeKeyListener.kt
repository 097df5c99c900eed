package com.norsaria.hessati.main.homeTeacher

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.norsaria.hessati.utils.revealShow
import kotlin.jvm.internal.Ref

/**
 * Key listener for call type dialog to handle back button with animation.
 *
 * @param startView View to start animation from
 * @param dialogView The dialog view to animate
 * @param alertDialog Reference to the AlertDialog
 */
class CallTypeKeyListener(
    private val startView: View,
    private val dialogView: View?,
    private val alertDialog: Ref.ObjectRef<AlertDialog>
) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The dialog is handed to revealShow rather than dismissed here, so closing is left to
            // revealShow.
            startView.revealShow(dialogView!!, false, alertDialog.element)
            // Returning true consumes Back, so the dialog's default cancel does not run.
            return true
        }
        // Other keys fall through to default dialog handling.
        return false
    }

}
