/*
 * Show listener whose onShow does nothing when a dialog appears.
 */
package com.norsaria.hessati.utils

import android.content.DialogInterface

internal object SuccessDialogShowListener : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {

    }
}
