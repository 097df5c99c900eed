/*
 * Lists cancellation reasons as tappable rows and keeps at most one reason marked through each
 * item's isChoose flag in the shared list. A tap clears every flag and sets the tapped one. It
 * then redraws all rows, so the chosen row takes the solid background, and passes that reason's
 * key to selectItem.
 */
package com.norsaria.hessati.main.sheet.cancel

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.ComplaintReasonsModel

class SuspendOrderAdapter(private var data: List<ComplaintReasonsModel.Data.ComplaintReason?>?, val activity: Activity, val selectItem: (String?) -> Unit) : RecyclerView.Adapter<SuspendOrderAdapter.SuspendOrderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuspendOrderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_suspend_order, parent, false)
        return SuspendOrderViewHolder(view)
    }

    override fun getItemCount(): Int = data?.size ?: 0

    override fun onBindViewHolder(holder: SuspendOrderViewHolder, position: Int) {
        try {
            val reason = data?.get(position)
            holder.title.text = reason?.reason


            // Only the background tells chosen and unchosen rows apart. The text colour is black
            // in both branches.
            if (reason?.isChoose == true) {
                holder.title.setTextColor(activity.resources.getColor(android.R.color.black))
                holder.container.background = activity.resources.getDrawable(R.drawable.solid_black)
            } else {
                holder.title.setTextColor(activity.resources.getColor(android.R.color.black))
                holder.container.background = activity.resources.getDrawable(R.drawable.border_black)
            }

            holder.container.setOnClickListener {
                // With three reasons, tapping the second leaves the flags false, true, false.
                // Tapping it again changes nothing but still reports its key.
                data?.forEach {
                    it?.isChoose = false
                }
                data?.get(position)?.isChoose = true
                notifyDataSetChanged()
                selectItem.invoke(reason?.key)
            }


        } catch (e: Throwable) {
        }
    }

    class SuspendOrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
        var container: RelativeLayout = view.findViewById(R.id.container)

    }
}
