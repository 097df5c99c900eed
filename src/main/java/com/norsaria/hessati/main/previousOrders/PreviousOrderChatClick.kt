/*
 * Row click handler that asks PreviousOrderAdapter to open the chat room for this row's order,
 * which it identifies by order_id.
 */
package com.norsaria.hessati.main.previousOrders

import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderChatClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Opens the room for this row's order id; a null order passes null.
        adapter.openMyRoom(order?.order_id)
    }

}
