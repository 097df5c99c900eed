/*
 * Builds a message with the amount due followed by SAR and shows the credit-payment prompt.
 * CustomerPaidDialogAction opens the brand picker, and CustomerPaidCancelAction does nothing.
 */
package com.norsaria.hessati.main.homeTeacher

import com.norsaria.hessati.R
import com.norsaria.hessati.utils.showCreditPayment

internal class CustomerPaidRunnable(
    val activity: HomeActivity,
    val paymentAmountDue: String?
) : Runnable {
    override fun run() {
        val alertMsg = activity.resources.getString(R.string.cutMsg)+" : "+paymentAmountDue+
                " SAR "+activity.resources.getString(R.string.overby)
        showCreditPayment(activity,alertMsg,CustomerPaidDialogAction(this),CustomerPaidCancelAction)
    }
}
