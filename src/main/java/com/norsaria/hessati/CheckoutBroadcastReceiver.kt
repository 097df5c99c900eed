/*
 * Listens for the payment SDK's before-submit broadcast and answers it by starting the SDK's
 * CheckoutActivity again. The new activity gets the same checkout id, with the transaction-aborted
 * flag set to false, so the checkout goes on. Broadcasts with any other action are ignored.
 */
package com.norsaria.hessati

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity

class CheckoutBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // The constant comes first, so a broadcast with a null action simply fails the check.
        if ("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT" == intent.action) {

            val paymentBrand = intent.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_PAYMENT_BRAND")
            val checkoutId = intent.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID")

            // put any logic here
            // if the logic may take longer time please use goAsync() and then a background thread

            val startIntent = Intent(context, CheckoutActivity::class.java)

            // The activity reads this same action as the reply to its before-submit broadcast.
            startIntent.action = "com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT"
            // The context of a receiver is not an activity, so starting an activity from it needs
            // a new task.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startIntent.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID", checkoutId)
            // False lets the payment go ahead; true would cancel it.
            startIntent.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_TRANSACTION_ABORTED", false)

            context.startActivity(startIntent)
        }

    }

}
