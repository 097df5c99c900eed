package com.norsaria.hessati.main.previousOrders

import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderBindClick9(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Same as PreviousOrderBindClick5: opens the room for this row's order id.
        adapter.openMyRoom(order?.order_id)
    }

}
