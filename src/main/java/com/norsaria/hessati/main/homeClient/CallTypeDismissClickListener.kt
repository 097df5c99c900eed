/*
 * Click handler that dismisses the dialog in the shared box, and does nothing while the box is
 * still empty.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class CallTypeDismissClickListener(private val alertDialog: Ref.ObjectRef<AlertDialog?>) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        alertDialog.element?.dismiss()
    }

}
