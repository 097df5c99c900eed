/*
 * Shows the user's saved payment cards in a RecyclerView, where each row is a swipe layout that
 * reveals actions to make the card the default or delete it. Binding fills each row from the
 * shared mutable list. Each action shows a loading overlay, calls the server through ApiService on
 * an IO thread and handles the reply on the main thread. On success the adapter edits the same
 * list in place and redraws every row. A token_invalid error clears the stored session and
 * restarts at the account screen.
 */
package com.norsaria.hessati.main.paymentMethod

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.PaymentMethodsResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.loadFittedImage
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.LocaleManager
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The caller's list is edited in place by makeAsDefault and deleteCard; when it is null the
 * adapter shows no rows.
 */
class PaymentMethodAdapter(private val data: MutableList<PaymentMethodsResult.Data.PaymentMethod>?,
                           val activity: Activity):RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodAdapterViewHolder>() {
    /**
     * Holds the subscription of the most recent request; both the result and the error callback
     * dispose it once they run.
     */
    private var disposable: Disposable? = null

    override fun onBindViewHolder(holder: PaymentMethodAdapterViewHolder, position: Int) {
        try {
            val item = data?.get(position)
            val lang = LocaleManager.getLanguage(activity)
            // Arabic rows open their action panel by dragging from the left edge, all other
            // languages from the right.
            if (lang == "ar") holder.SwipeRevealLayout.setDragEdge(SwipeRevealLayout.DRAG_EDGE_LEFT)
            else holder.SwipeRevealLayout.setDragEdge(SwipeRevealLayout.DRAG_EDGE_RIGHT)

            holder.make_default.setOnClickListener {

                // The click uses the position this row had when it was bound, as an index into
                // data.
                makeAsDefault(position)
            }

            holder.delete.setOnClickListener {
                 deleteCard (position)
            }
            holder.image.loadFittedImage(item?.brand_logo)
            holder.name.text = item?.payment_brand
            // Only the last four digits are shown, so a value of 4242 renders as "**** **** ****
            // 4242".
            holder.number_text.text = "**** **** **** ${item?.last_4_digits}"
            // Month and year are joined with a slash as they come from the server, with no padding
            // or formatting added here.
            holder.date.text = "${item?.expiry_month}/${item?.expiry_year}"
            // Only the string "1" marks the default card; any other value, including null, hides
            // the check mark. Both branches set visibility because recycled rows keep the previous
            // card's state.
            if(item?.is_default =="1"){
                holder.is_choose.visibility = View.VISIBLE
            }else{
                holder.is_choose.visibility = View.GONE

            }



        } catch (e : Throwable){}
    }

    fun makeAsDefault(position: Int) {
        hideKeyboard(activity)
        activity.showLoading()
        disposable = ApiService.create().makeDefault(data?.get(position)?.payment_method_id)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged().subscribe({ result ->
                    disposable?.dispose()
                    // Success is recognised only by the message text; anything else goes to the
                    // error branch.
                    if (result.message == "success") {

                        // Every flag is cleared before the chosen card is set, so the chosen card
                        // is the only one marked "1" in the local list.
                        data?.forEach {
                            it?.is_default = "0"
                        }
                        data?.get(position)?.is_default = "1"
                        // Two rows change, the old default and the new one, so all rows are
                        // redrawn.
                        notifyDataSetChanged()


                    } else {
                        when(result.errors?.global){
                            "token_invalid" -> {
                                // An invalid token wipes the user state in the database and the
                                // Token and User entries in Hawk. It then closes every activity in
                                // the task and opens AccountActivity.
                                DatabaseHelper.getHelper(activity).deleteUserState()
                                Hawk.put("Token", null)
                                Hawk.put("User", null)
                                activity.showToast(activity.resources.getString(R.string.token_not_provided))
                                activity.finishAffinity()
                                activity.startActivity(Intent(activity, AccountActivity::class.java))
                                activity.animateStart()


                            }

                            else -> {
                                // Any other error, or no global error at all, shows a generic
                                // message and leaves the list unchanged.
                                activity.showToast(activity.resources.getString(R.string.someError))


                            }
                        }

                    }
                    dissmisLoading(activity)
                }) { throwable ->
                    disposable?.dispose()
                    dissmisLoading(activity)

                    // Network or parsing failures only hide the loading overlay and log; the user
                    // sees no message.
                    Log.e("Throwable" , throwable.toString())
                }
    }

    fun deleteCard(position: Int) {
        hideKeyboard(activity)
        activity.showLoading()
        disposable = ApiService.create().deleteCard(data?.get(position)?.payment_method_id)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged().subscribe({ result ->
                    disposable?.dispose()
                    if (result.message == "success") {
                        // After the removal, redrawing all rows rebinds them, so their click
                        // handlers capture the shifted positions.
                        data?.removeAt(position)
                        notifyDataSetChanged()

                    } else {
                        // The server refuses to delete a card used in an ongoing order. That case
                        // gets its own message, and the list stays as it was.
                        when(result.errors?.global){
                            "this_payment_method_is_currently_used_in_an_ongoing_order" -> {
                                activity.showToast(activity.resources.getString(R.string
                                        .this_payment_method_is_currently_used_in_an_ongoing_order))


                            }

                            "token_invalid" -> {
                                DatabaseHelper.getHelper(activity).deleteUserState()
                                Hawk.put("Token", null)
                                Hawk.put("User", null)
                                activity.showToast(activity.resources.getString(R.string.token_not_provided))
                                activity.finishAffinity()
                                activity.startActivity(Intent(activity, AccountActivity::class.java))
                                activity.animateStart()


                            }

                            else -> {
                                activity.showToast(activity.resources.getString(R.string.someError))


                            }
                        }

                    }
                    dissmisLoading(activity)
                }) { throwable ->
                    disposable?.dispose()
                    dissmisLoading(activity)

                    Log.e("Throwable" , throwable.toString())
                }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentMethodAdapterViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return PaymentMethodAdapterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_payment , parent , false))
    }


    /**
     * Looks up the row's views once per inflated layout, so binding only sets their contents.
     */
    class PaymentMethodAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var make_default : LinearLayout = view.findViewById(R.id.make_default)
        var delete : LinearLayout = view.findViewById(R.id.delete)
        var image : ImageView = view.findViewById(R.id.image)
        var name : TextView = view.findViewById(R.id.name)
        var number_text : TextView = view.findViewById(R.id.number_text)
        var date: TextView = view.findViewById(R.id.date)
        var SwipeRevealLayout: SwipeRevealLayout = view.findViewById(R.id.SwipeRevealLayout)
        var is_choose: ImageView = view.findViewById(R.id.is_choose)



    }
}
