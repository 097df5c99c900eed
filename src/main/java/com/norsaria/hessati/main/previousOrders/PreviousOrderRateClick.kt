/*
 * Row click handler that asks PreviousOrderAdapter for rating options and identifies the row by
 * its bound position.
 */
package com.norsaria.hessati.main.previousOrders

import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderRateClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Asks the adapter for rating options of the row at the captured position.
        adapter.getRatingOption(position)
    }

}
