/*
 * Lists coupons from the item_coupon layout and lets the user select at most one at a time. The
 * selection lives in the public vars selectedItemId, selectedItemCode and selectedItemType, which
 * start from the values the caller passes in. A tap on the selected coupon clears all three and
 * calls selectItem(null). A tap on any other coupon sets them and calls selectItem with its
 * position. After either tap the whole list is rebound, so only the selected title keeps the
 * accent colour.
 */
package com.norsaria.hessati.main.homeClient

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.CouponsResult

class CouponsAdapter
    (
    private val data: List<CouponsResult.Data.Coupon?>?,
    val activity: MainActivity,
    var selectedItemId: String?,
    var selectedItemType: String?,
    var selectedItemCode: String?,
    val selectItem: (Int?) -> Unit

) : RecyclerView.Adapter<CouponsAdapter.CouponsViewHolder>() {

    override fun onBindViewHolder(holder: CouponsViewHolder, position: Int) {
        kotlin.runCatching {
            data?.get(position)?.let { item ->
                if (selectedItemId == item.coupon_id){
                    holder.title.setTextColor(activity.resources.getColor(R.color.colorAccent))
                }else{
                    holder.title.setTextColor(activity.resources.getColor(android.R.color.black))
                }

                holder.container.setOnClickListener {
                    // A tap on the coupon that is already selected deselects it.
                    if (selectedItemId == item.coupon_id){
                        selectedItemId = null
                        selectedItemCode = null
                        selectedItemType = null
                        selectItem(null)
                    }else{
                        selectedItemId = item.coupon_id
                        selectedItemCode = item.coupon_code
                        // Every selection made here sets the type to "coupon".
                        selectedItemType = "coupon"
                        selectItem.invoke(position)
                    }
                    // Rebinding every row lets the old selection's title go back to black as the
                    // new one turns accent.
                    notifyDataSetChanged()
                }

                holder.title.text = item.name
                holder.date_to?.text = item.valid_to

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false)
        return CouponsViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows.
        return data?.size ?: 0
    }

    class CouponsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var container: CardView = view.findViewById(R.id.container)
        var title: TextView = view.findViewById(R.id.title)
        var description: TextView = view.findViewById(R.id.description)
        var date_to: TextView = view.findViewById(R.id.date_to)
        var discount: TextView = view.findViewById(R.id.discount)
    }
}
