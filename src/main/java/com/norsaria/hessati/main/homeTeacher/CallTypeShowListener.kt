package com.norsaria.hessati.main.homeTeacher

import android.content.DialogInterface
import android.view.View
import com.norsaria.hessati.utils.revealShow

/**
 * Show listener for call type dialog with animation.
 *
 * @param startView View to start animation from
 * @param dialogView The dialog view to animate
 */
class CallTypeShowListener(
    private val startView: View,
    private val dialogView: View?
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        // dialogView must be non-null here or !! throws; the back-key path passes false and the
        // dialog instead.
        startView.revealShow(dialogView!!, true, null)
    }

}
