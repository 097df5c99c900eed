/*
 * Binds a nullable list of offers into RecyclerView rows, showing each offer's service provider
 * rating, name, degree and image, plus the offer's hourly cost in SAR. Each row has two tap
 * targets. The details target serializes the provider to JSON with Gson and opens
 * TeacherProfileActivity with it. The pick_offer target hands the row's offer to the caller's
 * selectOffers callback. A null list produces zero rows.
 */
package com.norsaria.hessati.main.sheet.offers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.OffersResult.Data.Offer
import com.norsaria.hessati.main.teacherProfile.TeacherProfileActivity
import com.norsaria.hessati.utils.loadCircleImage

/**
 * selectOffers has a nullable Offer receiver, so the callback must handle being invoked with a
 * null offer.
 */
class OfferAdapter(private val data: List<Offer>?, val activity: Activity, val selectOffers: Offer?.() -> Unit) :
    RecyclerView.Adapter<OfferAdapter.OfferViewHolder>() {

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        try {
            val item = data?.get(position)

            // A missing provider or rating, or a rating that is not a number, shows zero stars
            // instead of the previous row's value.
            holder.rating.rating = item?.service_provider?.rating?.let {
                it.toFloatOrNull()
            } ?: 0f
            holder.name.text = item?.service_provider?.name
            holder.description.text = item?.service_provider?.degree
            holder.user_image.loadCircleImage(item?.service_provider?.image)
            holder.price.text = "${item?.cost_per_hour} SAR"
            holder.details?.setOnClickListener {
                val bundle = Bundle()

                val gson = Gson()
                // The provider travels as a JSON string under the "data" extra rather than as a
                // Parcelable, so the receiving screen must parse it with a matching model.
                bundle.putString("data", gson.toJson(item?.service_provider))

                val intent = Intent(activity, TeacherProfileActivity::class.java)
                // Assigning zero replaces any flags on the intent, so the profile opens with
                // default launch behavior.
                intent.flags = 0
                intent.putExtras(bundle)
                activity.startActivity(intent)
            }

            // The listener captures this row's item, so a recycled holder calls back with the
            // offer bound at its latest position.
            holder.pick_offer.setOnClickListener { item.selectOffers() }

        } catch (e: Throwable) {
            // Binding errors (e.g. a malformed rating) are ignored
        }
    }

    override fun getItemCount() = data?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OfferViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_offer, parent, false))

    /**
     * Views are looked up once per inflated row and reused on every rebind.
     */
    class OfferViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rating: RatingBar = view.findViewById(R.id.rating_bar)
        var name: TextView = view.findViewById(R.id.name)
        var description: TextView = view.findViewById(R.id.description)
        var user_image: RoundedImageView = view.findViewById(R.id.user_image)
        var price: TextView = view.findViewById(R.id.price)
        var pick_offer: RelativeLayout = view.findViewById(R.id.pick_offer)
        var details: RelativeLayout = view.findViewById(R.id.details)
    }
}
