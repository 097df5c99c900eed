/*
 * Dialog key listener that consumes the back key so it cannot close the dialog, and passes every
 * other key on.
 */
package com.norsaria.hessati.utils

import android.content.DialogInterface
import android.view.KeyEvent

internal object NoInternetKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }
}
