/*
 * Row click handler that opens the phone dialer for the order's customer, launching the intent
 * through the adapter's activity.
 */
package com.norsaria.hessati.main.previousOrders

import android.content.Intent
import android.net.Uri
import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderCallStudentClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Opens the dialer with the customer's phone prefilled; ACTION_DIAL needs no call
        // permission since the user presses call.
        val callIntent = Intent(Intent.ACTION_DIAL)
        // A null order, customer or phone is written into the URI as the text null, giving
        // tel:null.
        callIntent.data = Uri.parse("tel:${order?.customer?.phone}")
        adapter.activity!!.startActivity(callIntent)
    }

}
