/*
 * When the dialog appears, this plays the opening reveal from view over dialogView, with no dialog
 * passed to revealShow.
 */
package com.norsaria.hessati.main.homeClient

import android.content.DialogInterface
import android.view.View
import com.norsaria.hessati.utils.revealShow

internal class CallTypeShowListener(private val view: View, private val dialogView: View) :
    DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface?) {
        revealShow(view, dialogView, true, null)
    }

}
