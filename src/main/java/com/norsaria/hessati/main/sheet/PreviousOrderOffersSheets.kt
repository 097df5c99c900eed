/*
 * Bottom-sheet flow for one order's offers. onViewCreated wires the close button to a CancelSheets
 * reason picker, starts loadOffers and attaches an OfferAdapter over the shared data list, and
 * that adapter's item callback calls selectOffer. Each server call is a single-reply RxJava
 * request that runs on the io scheduler, is handled on the main thread and is disposed from inside
 * its own success or error callback. The activity's loader is shown when a request starts and is
 * hidden in both callbacks. Every reply is checked in the same order: a success message, then a
 * token_invalid global error that clears the session, then a generic error toast.
 */
package com.norsaria.hessati.main.sheet

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.MainReplay
import com.norsaria.hessati.api.model.OffersResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.homeClient.MainFragment
import com.norsaria.hessati.main.previousOrders.PreviousOrdersActivity
import com.norsaria.hessati.main.sheet.cancel.CancelSheets
import com.norsaria.hessati.main.sheet.offers.OfferAdapter
import com.norsaria.hessati.utils.Log_BeginCheckout
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.logBeginCheckout
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showOrderCanceledDialog
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * This bottom sheet lists the offers for order_id and lets the user pick one or cancel the order.
 * hideSheet reports which of the two happened.
 */
class PreviousOrderOffersSheets(private val activity: PreviousOrdersActivity,
                   private val order_id: String?,
                   val hideSheet:(Boolean) -> Unit) : BottomSheetDialogFragment() {
    /**
     * Holds the offers subscription so that loadOffers' callbacks, which run after this
     * assignment, can dispose it.
     */
    var disposable: Disposable? = null
    var selectDisposable: Disposable? = null
    var message = ""
    /**
     * Starts as an empty list rather than null, so data?.addAll in loadOffers has a list to fill.
     */
    var data: MutableList<OffersResult.Data.Offer>? = mutableListOf()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }
    /**
     * Inflated with attachToRoot false, because the DialogFragment places the returned view in the
     * dialog itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sheet_offers, container, false)
    }

    /**
     * DialogFragment calls this with the dialog built in onCreateDialog, so these flags apply to
     * that BottomSheetDialog.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(true)
    }

    /**
     * Runs each time the view is created. It wires the close button, then requests the offers and
     * sets up the list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The close button does not dismiss the sheet directly. It opens CancelSheets, whose
        // callback receives the chosen reason key and message, and these are sent with
        // suspendOrder for this order_id.
        requireView().findViewById<TextView>(R.id.close).setOnClickListener {
            CancelSheets.getInstance(activity,{reasonKey,reasonMessage ->
                activity.showLoading()
                var suspendDisposable: Disposable? = null
                // The variable is declared before it is assigned so both callbacks can dispose
                // their own subscription once the single reply has been handled.
                suspendDisposable = ApiService.create()
                    .suspendOrder(order_id,reasonKey,reasonMessage)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .distinctUntilChanged()
                    .subscribe(Consumer<MainReplay> { it ->
                        if (it.message.equals("success", ignoreCase = true)) {
                            // Only this exact result string counts as a cancellation. Any other
                            // reply whose message is "success" shows that message as a warning,
                            // and the sheet stays open.
                            if (it.data?.result == "order_has_been_successfully_canceled") {
                                // Shows the canceled dialog in the activity's main container,
                                // using the order id from the reply, and then closes this sheet.
                                activity.showOrderCanceledDialog(PreviousOrdersActivity.activityMainContainer, it.data!!.order!!.orderId)
                                dismiss()
                                // false tells the caller the order was canceled. selectOffer
                                // passes true instead.
                                hideSheet(false)
                            }else{
                                activity.showToast(it.message?:"", ToastableType.Warning)
                            }
                        }
                        else if (it.errors?.global == "token_invalid") {
                            // An invalid token clears the stored session: the database user state,
                            // then the Hawk "Token" and "User" entries. finishAffinity then closes
                            // the activity's task before AccountActivity is started.
                            DatabaseHelper.getHelper(activity).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            activity.showToast(resources.getString(R.string.token_not_provided))
                            activity.finishAffinity()
                            activity.startActivity(Intent(activity, AccountActivity::class.java))
                            activity.animateStart()
                        }
                        else activity.showToast(activity.resources.getString(R.string.someError))

                        // Reached after every reply branch, including the token_invalid restart,
                        // so the loader is hidden and the subscription is released whatever the
                        // reply was.
                        activity.dissmisLoading()
                        suspendDisposable?.dispose()

                    }, Consumer<Throwable> { throwable ->
                        activity.dissmisLoading()
                        // On an error the sheet stays open with no toast, and the throwable is
                        // only logged.
                        suspendDisposable?.dispose()
                        Log.e("Throwable", "$throwable")
                    })
            }).show(activity.supportFragmentManager, "bottomSheetDialog")
        }
        // The offers reply is delivered later through the main-thread scheduler, so it runs after
        // initRecycler has attached the adapter.
        loadOffers()
        initRecycler()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Called once from onViewCreated. It shows the loader, hides the keyboard and requests the
     * offers for order_id.
     */
    private fun loadOffers() {
        activity.showLoading()
        activity.hideKeyboard()
        // Subscribed on io and observed on the main thread, so the callbacks below can touch
        // views.
        disposable = ApiService.create()
            .getOffers(order_id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(Consumer<OffersResult> { it ->
                if (it.message == "success") {
                    // Offers are appended to the same list instance that initRecycler handed to
                    // OfferAdapter, so notifyDataSetChanged is enough to show them. Assigning a
                    // new list to data would leave the adapter on the old one.
                    data?.addAll(it.data?.offers?: arrayListOf())
                    // A null or empty offers list counts as zero and shows the "sorry" state with
                    // the count hidden.
                    if((it.data?.offers?.size?:0)>0){
                        // Example: a reply with 3 offers sets the great title and the offers
                        // description, and makes the count visible with the text 3.
                        requireView().findViewById<TextView>(R.id.title).text=resources.getString(R.string.great)
                        requireView().findViewById<TextView>(R.id.description).text="${resources.getString(R.string.you_have_got)} ${resources.getString(R.string.offers)}"
                        requireView().findViewById<TextView>(R.id.number).visibility=View.VISIBLE
                        // The count comes from this reply's offers list, not from data.
                        requireView().findViewById<TextView>(R.id.number).text="${it.data?.offers?.size}"
                    }else {
                        requireView().findViewById<TextView>(R.id.title).text = resources.getString(R.string.sorry)
                        requireView().findViewById<TextView>(R.id.description).text =resources.getString(R.string.you_have_not_got_any_offers)
                        // With no offers the count view is removed from the layout, not just made
                        // invisible.
                        requireView().findViewById<TextView>(R.id.number).visibility=View.GONE
                    }
                    requireView().findViewById<RecyclerView>(R.id.recycler).adapter?.notifyDataSetChanged()
                }
                else if (it.errors?.global == "token_invalid") {
                    // Same session reset as in the cancel flow: the database user state, then Hawk
                    // Token and User, then a restart at AccountActivity.
                    DatabaseHelper.getHelper(activity).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    activity.showToast(resources.getString(R.string.token_not_provided))
                    activity.finishAffinity()
                    activity.startActivity(Intent(activity, AccountActivity::class.java))
                    activity.animateStart()
                }
                else {
                    activity.showToast(resources.getString(R.string.someError))
                    // Any other server failure closes the sheet. A network error does the same
                    // below, so the sheet never stays open without offers loaded.
                    dismiss()
                }
                // The reply is handled only once, so the subscription is disposed right after the
                // first one.
                disposable?.dispose()
                // Runs for every reply branch, after the subscription has been disposed.
                activity.dissmisLoading()
            }, Consumer<Throwable> { throwable ->
                Log.e("Throwable", "$throwable")
                disposable?.dispose()
                activity.dissmisLoading()
                dismiss()
            })

    }

    /**
     * Builds the horizontal list over the same data instance that loadOffers fills later.
     */
    private fun initRecycler() {
        // The click lambda's receiver is the tapped offer, so this passes that offer to
        // selectOffer, not the fragment.
        val adapter =  OfferAdapter(data,activity){selectOffer(this)}
        // Offers scroll horizontally.
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler).itemAnimator = DefaultItemAnimator()
        // The adapter is set last, so the layout manager and animator are in place before the
        // first bind.
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }
    /**
     * Selecting an offer sends its offer_id, which is null if the offer is null. On success the
     * caller gets hideSheet(true) and the sheet is dismissed.
     */
    fun selectOffer(offer: OffersResult.Data.Offer?){
        // Shows the loader before the request, and both callbacks below hide it again.
        activity.showLoading()
        var suspendDisposable: Disposable? = null
        // Assigned after the declaration so that the callbacks can dispose this subscription
        // themselves.
        suspendDisposable = ApiService.create()
            .selectOffer(offer?.offer_id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(Consumer<MainReplay> { it ->
                if (it.message.equals("success", ignoreCase = true)) {
                    if (it.data?.result == "offer_has_been_successfully_selected") {
                        // true tells the caller that an offer was chosen, and it runs before
                        // dismiss.
                        hideSheet(true)
                        dismiss()
                        // Clears the timer runnable held in MainFragment's static field once an
                        // offer has been selected.
                        MainFragment.runnableCodeForDescendingTimer = null

                        // Both checkout loggers get the same values: the amount is cost_per_hour
                        // as a Double, or 0.0 when the offer or its cost is null. A null
                        // payment_method becomes the text "null", because Kotlin's toString on
                        // null returns "null".
                        Log_BeginCheckout(activity,"","SAR",offer?.order?.payment_method.toString(),offer?.cost_per_hour?.toDouble()?:0.0)
                        logBeginCheckout(activity,"","SAR",offer?.order?.payment_method.toString(),offer?.cost_per_hour?.toDouble()?:0.0)
                    }else{
                        // A success reply with any other result keeps the sheet open and shows its
                        // message as a warning toast.
                        activity.showToast(it.message?:"", ToastableType.Warning)
                    }
                }
                else if (it.errors?.global == "token_invalid") {
                    // Same session reset as the other two token_invalid branches.
                    DatabaseHelper.getHelper(activity).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    activity.showToast(resources.getString(R.string.token_not_provided))
                    activity.finishAffinity()
                    activity.startActivity(Intent(activity, AccountActivity::class.java))
                    activity.animateStart()
                }
                else activity.showToast(activity.resources.getString(R.string.someError))

                // Runs after every reply branch, so the loader is hidden whether or not an offer
                // was selected.
                activity.dissmisLoading()
                suspendDisposable?.dispose()

            }, Consumer<Throwable> { throwable ->
                activity.dissmisLoading()
                suspendDisposable?.dispose()
                Log.e("Throwable", "$throwable")
            })
    }
    /**
     * This style is also passed to the BottomSheetDialog built in onCreateDialog.
     */
    override fun getTheme(): Int {
        return R.style.BaseBottomSheetDialog
    }
    companion object {
        /**
         * Builds the sheet with its constructor arguments; the caller still has to show it.
         */
        fun getInstance(activity: PreviousOrdersActivity, order_id: String?,hideSheet:(Boolean) -> Unit): PreviousOrderOffersSheets {
            // Returns a new sheet on each call; no instance is kept.
            return PreviousOrderOffersSheets(activity, order_id,hideSheet)
        }
    }
}
