/*
 * Lists offer rows from a shared mutable list in R.layout.item_teacher_offer rows and lets each
 * row's cancel button withdraw that offer on the server. The constructor keeps the list reference
 * it is given, so items the owner appends appear once it calls notifyDataSetChanged.
 * onBindViewHolder fills each row and gives its button the row's position. cancelOffer sends the
 * offer's order_id, then removes the row on success, logs the user out on "token_invalid", or
 * shows a toast for any other reply.
 */
package com.norsaria.hessati.main.offersList

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.TeacherOffersResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.Log_ViewItem
import com.norsaria.hessati.utils.logViewItem
import com.norsaria.hessati.utils.loadImage
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class OfferAdapter(
    private val data: MutableList<TeacherOffersResult.Data.Offer>?,
    val activity: Activity
) :
    RecyclerView.Adapter<OfferAdapter.TeacherOfferViewHolder>() {
    /**
     * Every error thrown while binding is caught and dropped, so binding never throws out to the
     * RecyclerView.
     */
    override fun onBindViewHolder(holder: TeacherOfferViewHolder, position: Int) {
        try {
            val offer = data?.get(position)
            holder.name.text = offer?.order?.customer?.name
            holder.image.loadImage(offer?.order?.customer?.image)
            // A missing rating shows zero stars.
            holder.rating_bar.rating = offer?.order?.customer?.rating?.toFloat() ?: 0f
            holder.subject_name.text = offer?.order?.subject?.name
            holder.cost_per_hour.text = "${offer?.cost_per_hour} SAR"

            holder.date.text = offer?.created_at
            holder.cancel.setOnClickListener {
                // The position is captured at bind time. After a removal, notifyDataSetChanged
                // rebinds every row, so each listener gets its new index.
                cancelOffer(position = position)
            }

            Log_ViewItem(
                activity,
                "${offer?.offer_id}",
                "${offer?.order?.subject?.name}",
                "SAR",
                offer?.cost_per_hour?.toDouble() ?: 0.0
            )
            logViewItem(
                activity,
                "${offer?.offer_id}",
                "${offer?.order?.subject?.name}",
                "SAR",
                offer?.cost_per_hour?.toDouble() ?: 0.0
            )
        } catch (e: Throwable) {
        }
    }


    class TeacherOfferViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var cost_per_hour: TextView = view.findViewById(R.id.cost_per_hour)
        var subject_name: TextView = view.findViewById(R.id.subject_name)
        var name: TextView = view.findViewById(R.id.name)
        var image: RoundedImageView = view.findViewById(R.id.image)
        var rating_bar: RatingBar = view.findViewById(R.id.rating_bar)
        var date: TextView = view.findViewById(R.id.date)
        var cancel: Button = view.findViewById(R.id.cancel)


    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return data?.size ?: 0
    }

    fun cancelOffer(position: Int) {
        // The variable is declared before subscribe so both callbacks can dispose of this one-shot
        // subscription once a reply or error arrives.
        var disposable: Disposable? = null
        activity.hideKeyboard()
        activity.showLoading()
        // The request runs on the IO scheduler and the callbacks run on the main thread, because
        // they change views and start activities.
        disposable = ApiService.create()
            .cancelOffer(data?.get(position)?.order_id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ replay ->
                disposable?.dispose()
                // Only the exact message "success" counts as a cancelled offer.
                if (replay.message.equals("success")) {
                    // This removes the item at the bound position and redraws the list. For
                    // example, cancelling row 2 of 5 leaves 4 rows, and the rows after it shift up
                    // by one.
                    data?.removeAt(position)
                    notifyDataSetChanged()
                } else if (replay.errors?.global == "token_invalid") {
                    // On "token_invalid" the stored login is wiped from the database helper and
                    // from the Hawk "Token" and "User" keys. finishAffinity then closes this
                    // task's activities and AccountActivity is started.
                    DatabaseHelper.getHelper(activity).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    activity.showToast(activity.resources.getString(R.string.token_not_provided))
                    activity.finishAffinity()
                    activity.startActivity(Intent(activity, AccountActivity::class.java))
                    activity.animateStart()
                } else
                    activity.showToast(activity.resources.getString(R.string.someError))
                // This runs after every branch of a reply, so the loading indicator is hidden even
                // when the screen is being closed.
                activity.dissmisLoading()
            }, {
                disposable?.dispose()
                // On a request error the list stays unchanged and the error is only logged.
                activity.dissmisLoading()
                Log.e("Throwable", it.toString())
            })
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TeacherOfferViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_teacher_offer, parent, false)
        return TeacherOfferViewHolder(view)
    }
}
