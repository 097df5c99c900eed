/*
 * Row click handler that hands the lesson start to PreviousOrderAdapter; this class supplies only
 * the order.
 */
package com.norsaria.hessati.main.previousOrders

import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderStartLessonClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Starts the lesson for this row's order; a null order passes null.
        adapter.startLesson(order?.order_id)
    }

}
