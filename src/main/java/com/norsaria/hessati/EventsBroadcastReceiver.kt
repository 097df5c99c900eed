/*
 * Turns system broadcasts into in-app events: onReceive reads the Intent's action and forwards it
 * to the matching Events notify method. Subscribers of the Events subjects thereby learn of order,
 * payment and location updates that arrive by broadcast.
 */
package com.norsaria.hessati

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class EventsBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent does nothing. Actions are compared as exact, case-sensitive strings in
        // order, the first match wins, and an unknown action is ignored.
        intent?.apply {
            if (this?.action == "create") {
                // Actions that carry a payload read the "data" extra with !!, so a broadcast of
                // one of these actions without that extra throws a NullPointerException inside
                // onReceive.
                Events.notifyOrderCreated(getStringExtra("data")!!)
            } else if (this?.action == "update") {
                Events.notifyOrderUpdated(getStringExtra("data")!!)
            } else if (this?.action == "cancel") {
                Events.notifyOrderCanceled(getStringExtra("data")!!)
            } else if (this?.action == "changeLocation") {
                Events.notifyProviderChangeLocation(getStringExtra("data")!!)
            } else if (this?.action == "serivce_provider_accepted") {
                Events.notifySerivceProviderAccepted(getStringExtra("data")!!)
            } else if (this?.action == "serivce_delivered") {
                Events.notifySerivceDelivered(getStringExtra("data")!!)
            } else if (this?.action == "complaint_has_arisen") {
                Events.notifyComplaintHasArisen(getStringExtra("data")!!)
            } else if (this?.action == "serivce_finished") {
                Events.notifySerivceFinished(getStringExtra("data")!!)
            } else if (this?.action == "order_has_been_cancelled_by_admin") {
                Events.notify_order_has_been_cancelled_by_admin(getStringExtra("data")!!)
            } else if (this?.action == "customer_payment_waiting_customer_confirmation") {
                // This action ignores any extra; the payment-confirmation stream gets a fresh
                // random UUID instead.
                Events.notify_customer_payment_waiting_customer_confirmation()
            } else if (this?.action == "provider_start_order") {
                Events.notify_provider_start_order(getStringExtra("data")!!)
            } else if (this?.action == "no_provider_in_your_place") {
                Events.notify_no_provider_in_your_place(getStringExtra("data")!!)
            } else if (this?.action == "paid_success") {
                // From here on the payload is dropped and an empty string is emitted, so these
                // streams signal only that the action arrived.
                Events.paidSuccessfully("")
            } else if (this?.action == "update_screen") {
                Events.notifyUpdateScreen("")
            } else if (this?.action == "offer_accept") {
                Events.notifyYourOfferSelected("")
            } else if (this?.action == "ORDER_WAS_CANCELED_DUE_TO_INACTIVITY") {
                Events.notifyOrderWasCanceled("")
            } else if (this?.action == "YOUR_OFFER_WAS_NOT_SELECTED") {
                Events.notifyYourOfferWasNotSelected("")
            }
        }


    }
}
