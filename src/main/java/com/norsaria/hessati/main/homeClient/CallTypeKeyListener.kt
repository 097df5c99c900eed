/*
 * Handles keys on a dialog: Back plays the closing reveal from view over dialogView, passing the
 * dialog from the shared box.
 */
package com.norsaria.hessati.main.homeClient

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.norsaria.hessati.utils.revealShow
import kotlin.jvm.internal.Ref

internal class CallTypeKeyListener(
    private val view: View,
    private val dialogView: View,
    private val alertDialog: Ref.ObjectRef<AlertDialog?>
) : DialogInterface.OnKeyListener {

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            revealShow(view, dialogView, false, alertDialog.element)
            // Returning true consumes Back, so the default dismissal does not run; other keys keep
            // default handling.
            return true
        }
        return false
    }

}
