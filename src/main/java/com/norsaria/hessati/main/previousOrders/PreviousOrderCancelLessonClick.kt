package com.norsaria.hessati.main.previousOrders

import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderCancelLessonClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Same as PreviousOrderCancelClick: cancels using the position captured when the listener
        // was made.
        adapter.cancelOrder(position)
    }

}
