/*
 * Row click handler that passes its bound row position to PreviousOrderAdapter.cancelOrder,
 * leaving the cancellation itself to the adapter.
 */
package com.norsaria.hessati.main.previousOrders

import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderCancelClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Cancels by row position rather than order id; position is fixed when bound.
        adapter.cancelOrder(position)
    }

}
