/*
 * Click handler that reports "video" to result, then dismisses the dialog; the callback has
 * already run if an empty box makes the !! throw.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class CallTypeVideoClickListener(private val result: (String) -> Unit, private val alertDialog: Ref.ObjectRef<AlertDialog?>) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        result("video")
        alertDialog.element!!.dismiss()
    }

}
