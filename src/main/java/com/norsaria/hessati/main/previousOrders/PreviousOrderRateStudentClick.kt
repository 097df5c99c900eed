package com.norsaria.hessati.main.previousOrders

import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderRateStudentClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Same action as PreviousOrderRateClick: rating options for the captured row position.
        adapter.getRatingOption(position)
    }

}
