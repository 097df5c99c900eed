/*
 * Shows a bottom sheet with the offers received for one order, and lets the user pick an offer or
 * cancel the order. On view creation the status views are hidden and the offers request starts.
 * When it returns, the sheet shows either an offer count or a waiting message with a mm:ss
 * countdown driven by timerHandler. The list in data is shared with the adapter, which is built
 * before the response arrives. Each request ends by dismissing the sheet or by calling one of the
 * two constructor callbacks: hideSheet and the camera mover.
 */
package com.norsaria.hessati.main.sheet.offers

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.OffersResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeClient.MainFragment
import com.norsaria.hessati.main.sheet.cancel.CancelSheets
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.arabicToDecimal
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.loadResourceImage
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showOrderCanceledDialog
import com.norsaria.hessati.utils.showSuccessDialog
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.Log_BeginCheckout
import com.norsaria.hessati.utils.logBeginCheckout
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max

/**
 * The fragment keeps the activity, the order and both callbacks as constructor properties and uses
 * them on every request path. order may be null, in which case its id is sent as null and
 * initTimer does nothing after parsing.
 */
class OffersSheets(private val activity: MainActivity, private val order: HasOrderResult.Data.Order?, val hideSheet: () -> Unit, private val mapCameraMoverFunction: () -> Unit) : BottomSheetDialogFragment() {


    /**
     * Holds the offers subscription from loadOffers; it is disposed once that request succeeds or
     * fails.
     */
    var disposable: Disposable? = null
    var selectDisposable: Disposable? = null

    var close_new: TextView? = null
    var title_new: TextView? = null
    var description_new: TextView? = null
    var number_new: TextView? = null
    var time_image_new: ImageView? = null
    var timer_section_new: LinearLayout? = null
    var message: String = ""
    private val timerHandler = Handler()
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sheet_offers, container, false)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(true)
    }

    /**
     * Starts empty and is filled only by loadOffers. The adapter made in initRecycler is
     * constructed with this same list, so appended offers appear after notifyDataSetChanged.
     */
    var data: MutableList<OffersResult.Data.Offer>? = mutableListOf<OffersResult.Data.Offer>()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Drops any countdown ticks still queued from an earlier view, so they cannot update this
        // newly created view.
        timerHandler.removeCallbacksAndMessages(null)
        close_new = view.findViewById(R.id.close_new)
        timer_section_new = view.findViewById(R.id.timer_section)
        // Every status view starts hidden; loadOffers decides which ones to show once the response
        // arrives.
        timer_section_new?.visibility = View.GONE
        title_new = view.findViewById(R.id.title)
        title_new?.visibility = View.GONE
        description_new = view.findViewById(R.id.description)
        description_new?.visibility = View.GONE
        number_new = view.findViewById(R.id.number)
        number_new?.visibility = View.GONE
        time_image_new = view.findViewById(R.id.time_image)
        time_image_new?.visibility = View.GONE
        close_new?.setOnClickListener {
            // Opens the reason picker, and the order is suspended only after a reason is chosen.
            // The disposable is local and is read inside the callbacks, so each cancel request
            // disposes of its own subscription.
            CancelSheets.getInstance(activity) { reasonKey: String?, reasonMessage: String ->
                var disposable: Disposable? = null
                activity.showLoading()
                disposable = ApiService.Factory.create().suspendOrder(
                    order?.order_id,
                    reasonKey,
                    reasonMessage
                ).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).distinctUntilChanged()
                    .subscribe({ result ->
                        if (result?.message.equals("success", true)) {
                            // A success message alone is not enough; the order counts as canceled
                            // only when this result string is also present. Otherwise the server
                            // message is shown as a warning and the sheet stays open.
                            if (result.data?.result != null && result.data?.result == "order_has_been_successfully_canceled") {
                                val orderId = result.data.order.orderId
                                showOrderCanceledDialog(activity, MainActivity.activityMainContainer, orderId)
                                dismiss()
                                // Brings the order form back, as closing the sheet does on every other path.
                                hideSheet()
                                mapCameraMoverFunction.invoke()
                            } else {
                                activity.showToast(result?.message ?: "", ToastableType.Warning)
                            }
                        } else {
                            // An invalid token clears the stored user state and the Hawk token and
                            // user. It then finishes every activity in the task and starts
                            // AccountActivity, so the user has to sign in again.
                            if (result?.errors?.global == "token_invalid") {
                                DatabaseHelper.getHelper(activity)?.deleteUserState()
                                Hawk.put("Token", null)
                                Hawk.put("User", null)
                                activity.showToast(resources.getString(R.string.token_not_provided))
                                activity.finishAffinity()
                                activity.startActivity(
                                    Intent(
                                        activity,
                                        AccountActivity::class.java
                                    )
                                )
                                animateStart(activity)
                            } else {
                                activity.showToast(activity.resources.getString(R.string.someError))
                            }
                        }
                        activity.dissmisLoading()
                        disposable?.dispose()
                    }, { error ->
                        activity.dissmisLoading()
                        disposable?.dispose()
                        Log.e("Throwable", error.toString())
                    })
            }.show(activity.supportFragmentManager, "bottomSheetDialog")
        }
        // loadOffers runs before initRecycler, but the response is delivered on the main thread.
        // It therefore arrives only after this method has returned and the adapter has been set.
        loadOffers()

        initRecycler()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun loadOffers() {
        activity.showLoading()
        activity.hideKeyboard()
        val service = ApiService.Factory.create()

        // The request runs on the io scheduler and its result is handled on the main thread. The
        // check for success here is an exact, case-sensitive match, unlike the other two requests.
        disposable = service.getOffers(
            order?.order_id
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message == "success") {
                    this@OffersSheets.data?.addAll(result.data?.offers ?: listOf())
                    val size = result.data?.offers?.size ?: 0
                    // If at least one offer arrives, the count is shown and no timer is started.
                    // For example, three offers show the great title, the you-have-got text and
                    // the number 3.
                    if (size > 0) {
                        timer_section_new?.visibility = View.GONE
                        title_new?.text = resources.getString(R.string.great)
                        title_new?.visibility = View.VISIBLE
                        description_new?.text =
                            resources.getString(R.string.you_have_got) + " " + resources.getString(
                                R.string.offers
                            )
                        description_new?.visibility = View.VISIBLE
                        number_new?.text = result.data?.offers?.size.toString()
                        number_new?.visibility = View.VISIBLE
                    } else {
                        // With no offers yet, the waiting text, the clock image and the timer
                        // section are shown, and initTimer starts the countdown.
                        title_new?.text = resources.getString(R.string.please_wait)
                        title_new?.visibility = View.VISIBLE
                        description_new?.text = resources.getString(R.string.offers_will_be_sent_to_you)
                        description_new?.visibility = View.VISIBLE
                        time_image_new?.loadResourceImage(R.drawable.time)
                        time_image_new?.visibility = View.VISIBLE
                        timer_section_new?.visibility = View.VISIBLE
                        initTimer()
                    }


                    // Tells the adapter the shared list has grown. This runs on both branches,
                    // including the empty case.
                    requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter?.notifyDataSetChanged()
                } else {
                    if (result.errors?.global == "token_invalid") {
                        DatabaseHelper.getHelper(activity)?.deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        activity.showToast(resources.getString(R.string.token_not_provided))
                        activity.finishAffinity()
                        activity.startActivity(Intent(activity, AccountActivity::class.java))
                        animateStart(activity)
                    } else {
                        // Any other failure closes the sheet and brings the order form back. A
                        // thrown error below only dismisses the sheet and does not call hideSheet.
                        hideSheet()
                        dismiss()
                    }
                }

                disposable?.dispose()
                activity.dissmisLoading()
            }, { error ->
                disposable?.dispose()
                activity.dissmisLoading()
                dismiss()
            })


    }


    private fun initRecycler() {
        // selectOffer is passed as the item callback, so tapping an offer starts the select
        // request for that offer.
        val adapter = OfferAdapter(this.data, activity, this::selectOffer)

        requireView().findViewById<RecyclerView>(R.id.recycler)
            .setLayoutManager(
                LinearLayoutManager(
                    activity,
                    RecyclerView.HORIZONTAL,
                    false
                )
            )

        requireView().findViewById<RecyclerView>(R.id.recycler)
            .setItemAnimator(DefaultItemAnimator())

        requireView().findViewById<RecyclerView>(R.id.recycler)
            .setAdapter(adapter)
    }

    private fun selectOffer(data: OffersResult.Data.Offer?) {
        var disposable: Disposable? = null
        activity.showLoading()
        // As with cancel, the disposable is local and captured by the callbacks.
        disposable = ApiService.Factory.create().selectOffer(
            data?.offer_id
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({ result ->
                if (result?.message.equals("success", true)) {
                    if (result.data?.result != null && result.data?.result == "offer_has_been_successfully_selected") {
                        // A scheduled order only gets the success dialog. Any other type goes on
                        // to update the map state shared with MainFragment.
                        if (order?.type.equals("SCHEDULED", true)) {
                            activity.showSuccessDialog()
                            dismiss()
                        } else {
                            // Clears the centered pin and the descending-timer runnable and moves
                            // the camera. It also marks in MainFragment's static flags that an
                            // offer was picked and has not been canceled.
                            MainFragment.hideCenteredPoint()
                            MainFragment.runnableCodeForDescendingTimer = null
                            mapCameraMoverFunction.invoke()
                            MainFragment.teacherOfferPicked = true
                            MainFragment.pickedOfferCanceled = false
                            dismiss()

                            // Both checkout loggers get the same arguments. The payment method is
                            // turned into text, and the hourly cost becomes the value, or 0.0 when
                            // the offer or its cost is null.
                            data?.order?.payment_method.toString().let {
                                Log_BeginCheckout(
                                    activity,
                                    "",
                                    "SAR",
                                    it,
                                    data?.cost_per_hour?.toDouble() ?: 0.0
                                )
                                logBeginCheckout(
                                    activity,
                                    "",
                                    "SAR",
                                    it,
                                    data?.cost_per_hour?.toDouble() ?: 0.0
                                )
                            }

                        }
                    } else {
                        activity.showToast(result?.message ?: "", ToastableType.Warning)
                    }
                } else {
                    if (result?.errors?.global == "token_invalid") {
                        DatabaseHelper.getHelper(activity)?.deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        activity.showToast(resources.getString(R.string.token_not_provided))
                        activity.finishAffinity()
                        activity.startActivity(Intent(activity, AccountActivity::class.java))
                        animateStart(activity)
                    } else {
                        activity.showToast(activity.resources.getString(R.string.someError))
                    }
                }
                // hideSheet runs after every result, whether it succeeded or failed, and also in
                // the error handler below.
                hideSheet()
                activity.dissmisLoading()
                disposable?.dispose()
            }, { error ->
                hideSheet()
                activity.dissmisLoading()
                disposable?.dispose()
                Log.e("Throwable", error.toString())
            })
    }

    private fun initTimer() {
        // The creation time is read in this exact pattern. The countdown shows how much of a
        // ten-minute window since creation is left, and it never goes below zero.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val dataStamp = simpleDateFormat.parse(order?.created_at_timestamp)
        if (order?.order_id != null) {
            // Example: an order created 3.5 minutes ago gives 210000 ms elapsed and dest = 600000
            // - 210000 = 390000. That makes dis 6.5, which the next steps turn into 06:30. An
            // order older than ten minutes gives dest 0, which shows 00:00.
            val currentTime = Date().time - dataStamp.time
            val fakeOffSetBuffer = 10 * 60000L//CountDownTimer min
            var dest = fakeOffSetBuffer - currentTime
            dest = max(dest, 0L)
            val minDiv = 60000.toDouble()
            var dis = dest / minDiv
            var minutesStr = dis.toString()
            var secondsStr = "0"
            // The whole minutes come from the text before the dot. The fraction after the dot is
            // scaled to seconds: with "6.5", the fraction "0.5" times 60 gives 30. With "0.75" it
            // gives 45, so 45000 ms shows 00:45.
            if (minutesStr.contains(".")) {
                val parts = minutesStr.split(".")
                minutesStr = parts[0]
                secondsStr = parts[1]
                if (secondsStr.isNotEmpty()) {
                    val d = "0" + "." + secondsStr
                    secondsStr = (d.toDouble() * 60).toInt().toString()
                }
            }

            if (secondsStr.length > 3) secondsStr = secondsStr.substring(0, 3)

            // Below one minute the minutes are forced to "0". Padding with %02d then produces
            // two-digit fields before arabicToDecimal converts the digits.
            val finalMinute = if (dest < minDiv) "0" else minutesStr

            val temp = String.format("%02d", finalMinute.toInt()) + ":" +
                    String.format("%02d", secondsStr.toInt())

            requireView().findViewById<TextView>(R.id.time)
                .setText(arabicToDecimal(temp))


            // Counts the displayed mm:ss down by one second each tick
            timerHandler.postDelayed(
                object : Runnable {
                    var asd = ""
                    override fun run() {
                        // Each tick reads the current mm:ss back from the TextView instead of
                        // keeping its own count. The displayed text is therefore the only state of
                        // the countdown.
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                val timeParts = requireView().findViewById<TextView>(R.id.time)
                                    .getText().split(":")

                                var minutes = 0

                                var seconds = 0
                                // If either part fails to parse, both values end up as zero. The
                                // tick then returns without changing the text, so unparsable text
                                // stops the countdown.
                                try {
                                    minutes = timeParts[0].toInt()
                                    seconds = timeParts[1].toInt()
                                } catch (e: java.lang.Exception) {
                                    minutes = 0
                                }

                                // The countdown stops at 00:00.
                                if (minutes <= 0 && seconds <= 0) return
                                // A minute boundary wraps over: 01:00 becomes 00:59, and 00:01
                                // becomes 00:00.
                                if (seconds == 0) {
                                    seconds = 59
                                    minutes--
                                } else {
                                    seconds--
                                }
                                requireView().findViewById<TextView>(R.id.time)
                                    .setText(
                                        arabicToDecimal(
                                            String.format(
                                                "%02d",
                                                minutes
                                            ) + ":" + String.format("%02d", seconds)
                                        )
                                    )
                            }

                        })
                        // Re-posts itself every second, also once the count shows 00:00. Only
                        // removeCallbacksAndMessages in onViewCreated and onDestroy ends the loop.
                        timerHandler.postDelayed(this, 1000L)
                    }

                }, 1000L
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes every queued tick, so none runs requireView after the fragment is destroyed.
        timerHandler.removeCallbacksAndMessages(null)
    }


    companion object {
        /**
         * Passes its arguments straight to the constructor and adds no state of its own.
         */
        fun getInstance(activity: MainActivity, order: HasOrderResult.Data.Order?, hideSheet: () -> Unit, mapCameraMoverFunction: () -> Unit): OffersSheets {
            return OffersSheets(
                activity,
                order,
                hideSheet,
                mapCameraMoverFunction
            )
        }
    }

    /**
     * onCreateDialog reads this value through theme, so the BottomSheetDialog gets this style.
     */
    override fun getTheme(): Int {
        return R.style.BaseBottomSheetDialog
    }
}
