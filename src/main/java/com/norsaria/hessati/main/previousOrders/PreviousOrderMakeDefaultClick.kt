/*
 * Row click handler that forwards this row's order_id to PreviousOrderAdapter.setDefault, which
 * does the rest of the work.
 */
package com.norsaria.hessati.main.previousOrders

import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderMakeDefaultClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Passes this row's order id, possibly null, to the adapter's setDefault.
        adapter.setDefault(order?.order_id)
    }

}
