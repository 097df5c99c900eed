/*
 * Builds and shows two custom-layout dialogs that have no title and a transparent window
 * background. The background-permission dialog cannot be cancelled and only appears after a
 * two-second countdown. Its apply button passes the dialog to view.revealShow and then runs the
 * result callback. The order-canceled dialog attaches to App.currentDisplayedActivity and shows
 * the given order id. It closes on its image button, on the back key or after seven seconds, and
 * any dismissal removes the pending auto-dismiss.
 */
package com.norsaria.hessati.utils

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norsaria.hessati.App
import com.norsaria.hessati.R

class ActivityUtil {
    companion object {
        /**
         * The receiver activity supplies the dialog's theme context and the inflater, and view is
         * the receiver of both revealShow calls; result runs only after an apply tap, right after
         * revealShow is given the dialog.
         */
        fun Activity.showBackgroundPermissionDialog(view: View, result: () -> Unit) {
            val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_accept_background_location, null)
            builder.setView(dialogView)
            val alertDialog = builder.create()
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Because the dialog is not cancelable, back presses and outside taps do not close it,
            // so the apply button is the only way out shown here.
            alertDialog.setCancelable(false)
            val applyButton = dialogView.findViewById<Button>(R.id.button_apply_dialog)


            applyButton.setOnClickListener {
                view.revealShow(dialogView, false, alertDialog)
                result.invoke()
            }
            // When the dialog appears, revealShow gets true and no dialog; the apply click above
            // passes false together with the dialog.
            alertDialog.setOnShowListener {
                view.revealShow(dialogView, true, null)
            }

            // Show the dialog once the two-second countdown finishes
            object : CountDownTimer(2000, 1000) {
                /**
                 * onTick is empty, so the one-second interval has no visible effect and only
                 * onFinish at two seconds matters.
                 */
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    // By the time the timer fires, the activity's window may be gone, and show
                    // then throws BadTokenException; catching it keeps the app from crashing.
                    try {
                        if (alertDialog != null) {
                            alertDialog.show()
                        }
                    } catch (e: WindowManager.BadTokenException) {

                    }

                }
            }.start()

        }

        /**
         * The extension above compiles to a static method with the same JVM signature (Activity,
         * View, Function0), so this plain-argument form needs a different JVM name to coexist.
         */
        @JvmName("showBackgroundPermissionDialogFor")
        fun showBackgroundPermissionDialog(activity: Activity, view: View, result: () -> Unit) =
            activity.showBackgroundPermissionDialog(view, result)

        /**
         * This takes no context, and App.currentDisplayedActivity supplies the builder context,
         * the inflater, the resources and the finishing check, so it must refer to a live activity
         * when this is called.
         */
        fun showOrderCanceledDialog(canceledOrderId: String) {

            val builder = AlertDialog.Builder(App.currentDisplayedActivity, R.style.MyAlertDialogStyle)
            val inflater = App.currentDisplayedActivity.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_order_canceled, null)
            builder.setView(dialogView)
            val alertDialog: androidx.appcompat.app.AlertDialog = builder.create()
            alertDialog.setCancelable(true)
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogView.findViewById<ImageView>(R.id.dialog_cancel_button).setOnClickListener {
                alertDialog.dismiss()
            }
            // The order id fills the placeholder of the canceled_order_id string, so an id of
            // "1234" appears inside that localized sentence.
            val stringToDisplay = App.currentDisplayedActivity.resources.getString(R.string.canceled_order_id, canceledOrderId)
            val textViewOrderNumber = dialogView.findViewById<TextView>(R.id.order_number_text_view)
            textViewOrderNumber.text = stringToDisplay

            // The back key dismisses the dialog and returns true to consume the event, while every
            // other key returns false and is handled normally.
            alertDialog.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss()
                    return@OnKeyListener true
                }
                return@OnKeyListener false
            })
            // If the activity is finishing, nothing is shown and no auto-dismiss is scheduled.
            if (!App.currentDisplayedActivity.isFinishing) {
                try {
                    alertDialog.show()
                } catch (e: WindowManager.BadTokenException) {

                }

                // Dismiss automatically after seven seconds
                val handler = Handler()
                // The no-argument Handler uses the calling thread's looper, so this method has to
                // run on a thread that has one, such as the main thread.
                val runnable = Runnable {
                    alertDialog.dismiss()
                }
                handler.postDelayed(runnable, 7000)

                // Every dismissal route (the button, the back key or the timer) triggers this
                // listener, which removes the queued runnable so it cannot fire after an earlier
                // dismissal.
                alertDialog.setOnDismissListener { handler.removeCallbacks(runnable) }

            }

        }
    }
}
