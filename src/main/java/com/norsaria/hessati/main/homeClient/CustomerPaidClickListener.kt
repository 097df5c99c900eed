/*
 * Starts card payment from the payment dialog. On click it needs a picked brand in the shared box,
 * narrows the global PAYMENT_BRANDS to that brand and asks CreditUtil for a checkout id for the
 * amount due. With an id it builds checkout settings, launches the checkout activity for a result
 * and closes the dialog with a reveal anchored on the credit button. Without an id, or on error,
 * it shows a toast.
 */
package com.norsaria.hessati.main.homeClient

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.norsaria.hessati.CheckoutBroadcastReceiver
import com.norsaria.hessati.Constants
import com.norsaria.hessati.CreditUtil
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class CustomerPaidClickListener(
    private val outer: CustomerPaidDialogShower, private val value: Ref.ObjectRef<String>,
    private val dialogView: View, private val alertDialog: Ref.ObjectRef<AlertDialog?>
) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        // An empty string means no brand has been picked yet, so the user is told to add a card
        // and nothing else happens.
        if (value.element == "")
            showToast(
                outer.runnable.fragment.mainActivity as Context,
                outer.runnable.fragment.resources.getString(R.string.add_card)
            )
        else {
            // Unchecks every paymentBrandList item before checkout starts.
            outer.runnable.fragment.paymentBrandList?.forEach { i -> i?.isChecked = false }
            // Checkout is limited to the one picked brand; this writes a global setting that stays
            // until something else changes it.
            Constants.Config.PAYMENT_BRANDS = setOf(value.element)
            showLoading(outer.runnable.fragment.mainActivity as Activity)
            // The amount is sent as an absolute value, so a due of -150.5 is sent as "150.5".
            // Loading is hidden on both success and error, and a null or empty checkout id is
            // reported as no connection. Once the fragment has left its activity, nothing else
            // happens.
            CreditUtil.requestCheckoutId(
                outer.runnable.fragment.mainActivity as Activity,
                abs(outer.runnable.payment_amount_due.toDouble()).toString(),
                add_new = false,
                payment_brand = value.element,
                callbackSuccess = { checkoutId ->
                    dissmisLoading(outer.runnable.fragment.mainActivity as Activity)
                    if (!outer.runnable.fragment.isAdded) return@requestCheckoutId
                    if (checkoutId.isNullOrEmpty())
                        showToast(
                            outer.runnable.fragment.mainActivity as Context,
                            outer.runnable.fragment.resources.getString(R.string.noInternet)
                        )
                    else {
                        val checkoutSettings = CreditUtil.createCheckoutSettings(
                            outer.runnable.fragment.mainActivity as Context,
                            checkoutId,
                            outer.runnable.fragment.getString(R.string.main_ui_callback_scheme)
                        )
                        // Names CheckoutBroadcastReceiver in this app's own package as the
                        // component handed to the checkout intent.
                        val componentName = ComponentName(
                            outer.runnable.fragment.mainActivity.packageName,
                            CheckoutBroadcastReceiver::class.java.name
                        )
                        val intent = checkoutSettings.createCheckoutActivityIntent(
                            outer.runnable.fragment.mainActivity as Context,
                            componentName
                        )
                        // Request code 242 is what the fragment's activity result handling must
                        // match to receive the payment outcome.
                        outer.runnable.fragment.startActivityForResult(intent, 242)
                        // The dialog is closed only after the checkout activity is launched;
                        // view!! throws if the fragment has no view at this point.
                        val view =
                            outer.runnable.fragment.view!!.findViewById<RadioButton>(R.id.credit)
                        revealShow(view, dialogView, false, alertDialog.element)
                    }
                },
                callbackError = {
                    dissmisLoading(outer.runnable.fragment.mainActivity as Activity)
                    if (!outer.runnable.fragment.isAdded) return@requestCheckoutId
                    showToast(
                        outer.runnable.fragment.mainActivity as Context,
                        outer.runnable.fragment.resources.getString(R.string.someError)
                    )
                })
        }
    }

}
