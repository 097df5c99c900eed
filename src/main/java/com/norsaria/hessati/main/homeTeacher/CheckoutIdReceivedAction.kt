/*
 * Success callback for the checkout-id request. A null or empty id shows a no-internet toast.
 * Otherwise it builds checkout settings from the id and the callback scheme, targets
 * CheckoutBroadcastReceiver, and starts the checkout activity for a result with request code 242.
 */
package com.norsaria.hessati.main.homeTeacher

import android.content.ComponentName

import com.norsaria.hessati.CheckoutBroadcastReceiver
import com.norsaria.hessati.CreditUtil
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showToast

internal class CheckoutIdReceivedAction(
    private val parent: BrandConfirmClick
) : (String?) -> Unit {

    override fun invoke(checkoutId: String?) {
        dissmisLoading(parent.parent.parent.activity)
        // isNullOrEmpty ensures that the !! below only ever sees a non-null id.
        if (checkoutId.isNullOrEmpty()) {
            showToast(parent.parent.parent.activity,parent.parent.parent.activity.resources.getString(R.string.noInternet))
        } else {
            // Set transaction parameters for PG UI Session
            val checkoutSettings = CreditUtil.createCheckoutSettings(parent.parent.parent.activity,checkoutId!!, parent.parent.parent.activity.getString(R.string.home_ui_callback_scheme))

            // Component name of the checkout broadcast receiver
            val checkoutBroadcastReceiver = ComponentName(parent.parent.parent.activity.packageName,
                CheckoutBroadcastReceiver::class.java.name)
            // Create intent using the PG UI settings and receiver
            val createCheckoutActivityIntent=checkoutSettings.createCheckoutActivityIntent(parent.parent.parent.activity, checkoutBroadcastReceiver)
            // The outcome comes back to HomeActivity's onActivityResult under request code 242.
            parent.parent.parent.activity.startActivityForResult(createCheckoutActivityIntent, 242)
        }
        dissmisLoading(parent.parent.parent.activity)
    }
}
