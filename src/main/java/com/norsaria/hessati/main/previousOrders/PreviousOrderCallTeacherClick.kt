/*
 * Row click handler that opens the phone dialer for the order's service provider, launching the
 * intent through the adapter's activity.
 */
package com.norsaria.hessati.main.previousOrders

import android.content.Intent
import android.net.Uri
import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderCallTeacherClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Dials the service provider, not the customer; ACTION_DIAL only prefills the number, so
        // no call permission is needed.
        val callIntent = Intent(Intent.ACTION_DIAL)
        // If order, service_provider or phone is null, the URI gets the text null in its place.
        callIntent.data = Uri.parse("tel:${order?.service_provider?.phone}")
        adapter.activity!!.startActivity(callIntent)
    }

}
