package com.norsaria.hessati.main.homeClient

import com.norsaria.hessati.R
import com.norsaria.hessati.utils.showCreditPayment

class CustomerPaidRunnable(val fragment: MainFragment,val payment_amount_due: String):Runnable {
  override fun run() {
    // Shows the amount due in SAR between two string resources; confirming opens the brand dialog.
    showCreditPayment(  fragment.mainActivity,
        "${fragment.resources.getString(R.string.cutMsg)} : $payment_amount_due SAR ${fragment.resources.getString(R.string.overby)}",
        CustomerPaidDialogShower(this),
        CustomerPaidCancel
    )
  }
}
