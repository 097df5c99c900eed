/*
 * Row click handler that passes the whole order and its bound row position to
 * PreviousOrderAdapter.pickOrder.
 */
package com.norsaria.hessati.main.previousOrders

import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderOffersClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Hands both the order object and its row position to pickOrder.
        adapter.pickOrder(order, position)
    }

}
