/*
 * Row click handler for the follow action that ends the adapter's hosting activity instead of
 * opening another screen.
 */
package com.norsaria.hessati.main.previousOrders

import android.view.View
import com.norsaria.hessati.api.model.HasOrderResult

class PreviousOrderFollowClick(private val order: HasOrderResult.Data.Order?, private val adapter: PreviousOrderAdapter, private val holder: PreviousOrderAdapter.PreviousOrderViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Closes the hosting activity; activity!! throws if the adapter has none.
        adapter.activity!!.finish()
    }

}
