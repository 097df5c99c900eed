package com.norsaria.hessati.main.previousOrders

import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderChatStudentClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Same as PreviousOrderChatClick: opens the room for this row's order id.
        adapter.openMyRoom(order?.order_id)
    }

}
