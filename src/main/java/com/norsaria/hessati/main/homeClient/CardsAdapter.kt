/*
 * Shows a nullable list of payment methods as card rows from the item_card layout and reports taps
 * to the caller through selectItem. onCreateViewHolder inflates a row and caches its views in
 * CardsViewHolder, onBindViewHolder fills them from the item at that position, and getItemCount
 * sizes the list.
 */
package com.norsaria.hessati.main.homeClient

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.PaymentMethodsResult
import com.norsaria.hessati.utils.loadFittedImage

class CardsAdapter
    (
    private val data: List<PaymentMethodsResult.Data.PaymentMethod?>?,
    val activity: MainActivity,
    val selectItem: (Int?) -> Unit
) : RecyclerView.Adapter<CardsAdapter.CardsViewHolder>() {

    override fun onBindViewHolder(holder: CardsViewHolder, position: Int) {
        // runCatching swallows any exception thrown while binding, and a null item skips binding,
        // so either way the row keeps what it showed before.
        kotlin.runCatching {
            data?.get(position)?.let { item ->

                if (item.is_default == "1")
                    holder.container.setBackgroundResource(R.drawable.outer_line_blue)
                else
                    holder.container.setBackgroundResource(R.drawable.outer_line_black)

                // The callback receives the position captured at bind time, an index into data,
                // not the item itself.
                holder.container.setOnClickListener {
                    selectItem.invoke(position)
                }
                holder.card_image.loadFittedImage(item.brand_logo)

                holder.card_name.text = item.payment_brand
                // For example, last_4_digits "4242" shows as "**** **** **** 4242".
                holder.card_number_text.text = "**** **** **** " + item.last_4_digits
                // Month and year are joined as given, so "07" and "26" show as "07/26".
                holder.card_date.text = item.expiry_month + "/" + item.expiry_year
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)
        return CardsViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows.
        return data?.size ?: 0
    }

    class CardsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var container: LinearLayout = view.findViewById(R.id.container)
        var card_name: TextView = view.findViewById(R.id.card_name)
        var card_number_text: TextView = view.findViewById(R.id.card_number_text)
        var card_date: TextView = view.findViewById(R.id.card_date)
        var card_image: ImageView = view.findViewById(R.id.card_image)
    }
}
