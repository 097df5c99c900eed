package com.norsaria.hessati.main.homeClient

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import com.norsaria.hessati.CheckoutBroadcastReceiver
import com.norsaria.hessati.CreditUtil
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showCreditPayment
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import kotlin.math.abs

class CustomerPaidRunnable(
    private val fragment: MainFragment,
    private val paymentAmountDue: String,
    private val value: String
) : Runnable {
    override fun run() {
        val msg = fragment.resources.getString(R.string.cutMsg) + " : " + paymentAmountDue +
                " SAR " + fragment.resources.getString(R.string.overby)
        // Declining the dialog does nothing, since the second callback is empty.
        showCreditPayment(fragment.mainActivity as Activity, msg, {
            showLoading(fragment.mainActivity as Activity)
            CreditUtil.requestCheckoutId(
                fragment.mainActivity as Activity,
                abs(paymentAmountDue.toDouble()).toString(),
                false,
                value,
                null,
                null,
                { checkoutId: String? ->
                    dissmisLoading(fragment.mainActivity as Activity)
                    // A null or empty checkout id is reported as a connectivity failure.
                    if (checkoutId == null || checkoutId.isEmpty()) {
                        showToast(
                            fragment.mainActivity as Context,
                            fragment.resources.getString(R.string.noInternet)
                        )
                    } else {
                        val checkoutSettings = CreditUtil.createCheckoutSettings(
                            fragment.mainActivity as Context,
                            checkoutId,
                            fragment.getString(R.string.main_ui_callback_scheme)
                        )
                        // Checkout results are routed to CheckoutBroadcastReceiver in this app's
                        // package.
                        val componentName = ComponentName(
                            fragment.mainActivity.packageName,
                            CheckoutBroadcastReceiver::class.java.name
                        )
                        val intent = checkoutSettings.createCheckoutActivityIntent(
                            fragment.mainActivity as Context,
                            componentName
                        )
                        // The fragment's result handling has to expect request code 242.
                        fragment.startActivityForResult(intent, 242)
                    }
                },
                { _: Throwable ->
                    dissmisLoading(fragment.mainActivity as Activity)
                    showToast(
                        fragment.mainActivity as Context,
                        fragment.resources.getString(R.string.someError)
                    )
                }
            )
        }, {})
    }
}
