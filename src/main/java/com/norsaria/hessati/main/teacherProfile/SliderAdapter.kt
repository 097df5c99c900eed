/*
 * Feeds an auto image slider with ad entries, one page per entry. Each page loads the entry's
 * image and opens the entry's link in an external app when tapped. Pages are inflated from
 * image_slider_layout_item, and the list may be null, giving zero pages.
 */
package com.norsaria.hessati.main.teacherProfile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.UpdateAccountResult.Data.User.AD
import com.norsaria.hessati.utils.loadImageDialog
import com.smarteist.autoimageslider.SliderViewAdapter

class SliderAdapter(private val context: Activity, val data: List<AD>?) :
    SliderViewAdapter<SliderAdapter.SliderAdapterVH>() {

    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapterVH {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.image_slider_layout_item, null)
        return SliderAdapterVH(view)
    }

    @SuppressLint("IntentReset")
    override fun onBindViewHolder(viewHolder: SliderAdapterVH, position: Int) {
        // This local shadows the adapter's list, so the rest of the method works on the single
        // entry at this position.
        val data = data?.get(position)
        viewHolder.imageViewBackground.loadImageDialog(data?.image)
        viewHolder.imageViewBackground.setOnClickListener {
            data?.link.let {
                // A null or empty link leaves the tap without effect.
                if (it?.isNotEmpty() == true) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The link is parsed as given, so its scheme decides which installed app can
                    // open it.
                    intent.data = Uri.parse(it)
                    // If no installed app can handle the URI, the tap does nothing.
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                }
            }
        }

    }

    override fun getCount() = data?.size ?: 0

    /**
     * imageViewBackground is found once when the holder is created and reused for every page bound
     * to it.
     */
    inner class SliderAdapterVH(var itemView2: View) : ViewHolder(itemView2) {
        var imageViewBackground: ImageView

        init {
            imageViewBackground = itemView2.findViewById(R.id.iv_auto_image_slider)
        }
    }
}
