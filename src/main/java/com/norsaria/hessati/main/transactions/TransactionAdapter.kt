/*
 * Binds a list of transactions into item_transaction rows of a RecyclerView. On every bind and
 * count it reads the list it was given when built, so whoever owns that list changes it in place
 * and then notifies the adapter. A null list shows no rows. Each row shows the title, description,
 * creation time and amount, the order number when one exists, and a label picked from the type.
 */
package com.norsaria.hessati.main.transactions

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.TransResult

class TransactionAdapter(private val data: List<TransResult.Data.Transaction>?, val activity: Activity) : RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_transaction, parent, false)
        return TransactionViewHolder(v)
    }
    class TransactionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
        var description: TextView = view.findViewById(R.id.description)
        var date_time: TextView = view.findViewById(R.id.date_time)
        var price: TextView = view.findViewById(R.id.price)
        var type: TextView = view.findViewById(R.id.type)
        var order_id_section: LinearLayout = view.findViewById(R.id.order_id_section)
        var order_number: TextView = view.findViewById(R.id.order_number)
    }

    /**
     * Every field goes through safe calls, so a missing transaction leaves the texts null rather
     * than failing. Any Throwable thrown while binding is caught and ignored, and the row keeps
     * whatever was set before the throw.
     */
    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        try {
            val transaction = data?.get(position)
            holder.title.text = transaction?.title
            holder.description.text = transaction?.description
            holder.date_time.text = transaction?.created_at
            holder.price.text = transaction?.amount
            // Both branches set the visibility because views are recycled, so a reused row must
            // not keep the previous row's order section. For example, null or "" hides it, and
            // "1542" shows it with that number.
            if (transaction?.entity_id.isNullOrEmpty()) {
                holder.order_id_section.visibility = View.GONE
            } else {
                holder.order_id_section.visibility = View.VISIBLE
                holder.order_number.text = transaction?.entity_id
            }
            // The nullable equals gives false for null and matches case-sensitively, so only
            // exactly "CREDIT" gets the card2 text. "credit", null or any other value gets cash2.
            if (transaction?.type.equals("CREDIT")) {
                holder.type.text = activity?.resources?.getString(R.string.card2)
            } else {
                holder.type.text = activity?.resources?.getString(R.string.cash2)
            }
        } catch (e: Throwable) {
        }
    }

    override fun getItemCount(): Int {
        // A null list gives 0 rows instead of throwing.
        return data?.size ?: 0
    }
}
