/*
 * Displays notification records in a RecyclerView: onCreateViewHolder inflates one
 * item_notification row, the holder looks up its child views once, and onBindViewHolder fills them
 * from the record at that position. The list is held by reference, so its owner can append to it
 * and then notify the adapter.
 */
package com.norsaria.hessati.main.notificationList

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.NotificationListResult
import com.norsaria.hessati.utils.loadImage

class NotificationAdapter(private val data: List<NotificationListResult.Data.Notification>?, val activity: Activity) :
    RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {
    class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
        var description: TextView = view.findViewById(R.id.description)
        var date_time: TextView = view.findViewById(R.id.date_time)
        var image: RoundedImageView = view.findViewById(R.id.image)
        var container: LinearLayout = view.findViewById(R.id.container)
    }

    /**
     * Any exception while binding is caught and ignored, leaving the row with whatever it showed
     * before.
     */
    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        try {
            val notification = data?.get(position)
            holder.title.text = notification?.title
            holder.description.text = notification?.description
            holder.date_time.text = notification?.time_ago

            // Both branches set a colour because holders are reused; seen "1" gives white, any
            // other value, null included, gives the gray background.
            if (notification?.seen == "1") {
                holder.container.setBackgroundColor(activity.resources.getColor(android.R.color.white))
            } else {
                holder.container.setBackgroundColor(activity.resources.getColor(R.color.colorBackgroundGray2))
            }


            // Visibility is also reset on every bind: an empty image string hides the view, and
            // any other value shows it and passes that value to loadImage.
            if (notification?.image?.isNullOrEmpty() == true) {
                holder.image.visibility = View.GONE
            } else {
                holder.image.visibility = View.VISIBLE
                holder.image.loadImage(notification?.image)
            }

        } catch (t: Throwable) {
        }
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return data?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(itemView)
    }
}
