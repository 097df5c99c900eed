/*
 * Row click handler that opens a maps directions URL toward the order's coordinates, launched
 * through the adapter's activity.
 */
package com.norsaria.hessati.main.previousOrders

import android.content.Intent
import android.net.Uri
import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderNavigateClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    /**
     * A null order or coordinate appears in the URL as the text null, for example daddr=null,null.
     */
    override fun onClick(v: View?) {
        // Google Maps directions with the order's coordinates as destination, e.g. 24.7 and 46.6
        // give daddr=24.7,46.6.
        adapter.activity!!.startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("http://maps.google.com/maps?daddr=${order?.latitude},${order?.longitude}")))
    }

}
