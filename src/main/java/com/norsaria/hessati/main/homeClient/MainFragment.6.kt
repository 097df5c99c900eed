package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.norsaria.hessati.Events
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.CouponsResult
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.PreviousOrdersResult
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.notificationList.NotificationListActivity
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.createCustomMarker
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.loadResourceImage
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MainFragment : Fragment() {


    var user: UpdateAccountResult.Data.User? = null
    private var coupons: MutableList<CouponsResult.Data.Coupon>? = null
    private var mainActivity: MainActivity? = null
    var teacherIsHere = false
    val timerHandler = Handler()
    lateinit var model: NewOrderModel


    private var couponsDisposable: Disposable? = null

    private fun getCoupons() {

        fun onResponse(it: CouponsResult) {

            if (it.message == "success") {
                // While coupons is null the safe calls are skipped and the response is discarded.
                coupons?.clear()
                coupons?.addAll(it.data?.coupons ?: arrayListOf())
            }

            couponsDisposable?.dispose()
        }

        fun onFailure(it: Throwable) {

            couponsDisposable?.dispose()
        }

        // The request disposes itself on both success and failure, so nothing has to be disposed
        // later.
        couponsDisposable =
            ApiService.Factory.create().getCoupons().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    onResponse(it)
                }, {
                    onFailure(it)
                })

    }



    var userLocation : LatLng? = null
    var firstCurrentLocation = false


        var mMarker: Marker? = null

        /**
         * requireView throws once the view is gone; the empty catch swallows that and any other
         * error raised before the marker callback.
         */
        internal fun enabledLocation() {
            try {
                requireView().findViewById<CardView>(R.id.currentLocation).isEnabled = true
                val mLatLng: LatLng? = userLocation
                if (mLatLng != null) {
                    createCustomMarker(mainActivity, user?.image ?: ""){



                        if (mMap != null) {

                            // The old marker is removed first, so the map only ever holds one user
                            // marker.
                            mMarker?.remove()
                            mMarker = null



                            val markerOption = MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(it)))
                                .position(mLatLng)
                            mMarker = mMap?.addMarker(markerOption)

                            // The centre pin is hidden while a real marker marks the position.
                            requireView().findViewById<ImageView>(R.id.black_centered_point)?.visibility = View.INVISIBLE
                            // mMarker is not null here only if addMarker returned a marker; a null
                            // result throws.
                            moveMarker(mMarker!!, mLatLng)



                            // Zoom 16 is street level around the user's position.
                            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16f))


                            val address = LocationUtil.getAddress(getMainActivity(), mLatLng)
                            requireView().findViewById<AutoCompleteTextView>(R.id.searchAddress)
                                .setText(address)

                            // model is lateinit and must be set before this callback runs, or the
                            // access throws.
                            model.address = address
                            model.latitude = mLatLng.latitude.toString()
                            model.longitude = mLatLng.longitude.toString()


                        }
                    }

                }
            } catch (e: Throwable) {
            }
        }

        internal fun enabledMapLocation(funResult: () -> Unit) {

            funResult()

        }




    private fun initViews() {



        requireView().findViewById<ImageView>(R.id.hi_image)?.let {
            it.loadResourceImage(R.drawable.gif1)
        }

        // The button stays disabled until enabledLocation turns it back on, so repeated taps do
        // not start repeated permission checks.
        requireView().findViewById<CardView>(R.id.currentLocation).setOnClickListener {
            firstCurrentLocation = true
            requireView().findViewById<CardView>(R.id.currentLocation).isEnabled = false
            checkPermission()
        }






        requireView().findViewById<ImageView>(R.id.menu).setOnClickListener {
            getMainActivity().getSideData()
            getMainActivity().findViewById<DrawerLayout>(R.id.drawer_layout)
                .openDrawer(Gravity.START)

        }

        //Card_notification
        requireView().findViewById<ImageView>(R.id.my_notification).setOnClickListener {
            getMainActivity().startActivity(
                Intent(
                    getMainActivity(), NotificationListActivity::class.java
                )
            )
            // The notification count is zeroed on the local user and the badge hidden, so it does
            // not show again until the user is reloaded.
            user?.new_notifications = "0"
            requireView().findViewById<CardView>(R.id.card_notification).visibility = View.GONE
        }



    }

    private fun initUser() {
        user = getUser()
    }



    private var no_provider_in_your_placeDisposable: Disposable? = null
    private var SerivceFinishedDisposable: Disposable? = null
    private var ComplaintHasArisenDisposable: Disposable? = null
    private var updateScreenDisposable: Disposable? = null
    private var provider_start_orderDisposable: Disposable? = null
    private var provider_end_orderDisposable: Disposable? = null
    private var event_order_was_canceled_disposable: Disposable? = null
    private var PaidSuccessfullyDisposable: Disposable? = null
    private var OrderCancelDisposable: Disposable? = null



    /**
     * Every handler below calls this again. Disposing first keeps each event to one subscription;
     * resubscribing also starts distinctUntilChanged afresh, so a repeat of the last payload is
     * not dropped.
     */
    private fun initEvents() {

        no_provider_in_your_placeDisposable?.dispose()
        SerivceFinishedDisposable?.dispose()
        ComplaintHasArisenDisposable?.dispose()
        updateScreenDisposable?.dispose()
        provider_start_orderDisposable?.dispose()
        provider_end_orderDisposable?.dispose()
        PaidSuccessfullyDisposable?.dispose()
        OrderCancelDisposable?.dispose()
        event_order_was_canceled_disposable?.dispose()

        event_order_was_canceled_disposable = Events.event_order_was_canceled()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe({
                showCancelDialog()
                hasOrder()
                initEvents()

            }, {
            })

        OrderCancelDisposable = Events.eventOrderCanceled()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe({

                showCancelDialog()
                initEvents()

            }, {
            })


        PaidSuccessfullyDisposable = Events.event_paid_success()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe({
                hasOrder()
                initEvents()

            }, {
            })

        no_provider_in_your_placeDisposable =
            Events.event_no_provider_in_your_place().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    showToast(
                        getMainActivity(),
                        resources.getString(R.string.there_are_no_teachers_now),
                        ToastableType.Info
                    )
                    hasOrder()
                    initEvents()
                }, {
                })

        SerivceFinishedDisposable =
            Events.eventSerivceFinished().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({


                    // Removing every pending callback stops the running timers before the finished
                    // order is loaded.
                    timerHandler.removeCallbacksAndMessages(null)

                    // Gson returns null for empty input, so getData may get a null id.
                    getData(
                        Gson().fromJson(
                            it, HasOrderResult.Data.Order::class.java
                        )?.order_id
                    )

                    hasOrder()
                    initEvents()
                    // Both flags are reset so the next order starts without a picked offer.
                    teacherOfferPicked = false
                    pickedOfferCanceled = true

                }, {
                })

        updateScreenDisposable =
            Events.eventUpdateScreen().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    hasOrder()
                    initEvents()
                }, {
                })

        ComplaintHasArisenDisposable =
            Events.eventComplaintHasArisen().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    // Set before the refresh so hasOrder sees the teacher as present.
                    teacherIsHere = true
                    hasOrder()
                    initEvents()
                    showCancel(it)

                    teacherOfferPicked = false
                    pickedOfferCanceled = true


                }, {
                })

        provider_start_orderDisposable =
            Events.event_event_provider_start_order().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    hasOrder()
                    initEvents()

                }, {
                })
        provider_end_orderDisposable =
            Events.eventSerivceDelivered().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({

                    hasOrder()
                    initEvents()
                }, {
                })


    }

    private fun getData(order_id: String?) {
        // Captured by both callbacks below so the request disposes itself when it ends.
        var disposable: Disposable? = null
        hideKeyboard(mainActivity)
        fun onResponse(it: PreviousOrdersResult) {


            if (it.message == "success") {


                // An empty orders list throws here; the lambda subscriber sends that exception to
                // onFailure, so no payment or rating step runs.
                val order = it.data?.orders?.get(0)




                // Recurring card payments are charged again; other card payments go to the paid screen
                if (!order?.payment_amount_due.isNullOrEmpty() && !order?.payment_method_id.isNullOrEmpty()
                    && order?.payment_method == "credit_card" && order.supports_recurring == true
                ) {
                    // The rating step runs on every branch; payment handling depends on the method
                    // and on recurring support.
                    repeatedPayment(
                        order.payment_amount_due!!,
                        order.payment_method_id!!,
                        order.order_id
                    )

                    getRatingOption(order)

                } else if (order?.supports_recurring == false && order.payment_method == "credit_card") {
                    getRatingOption(order)
                    customerPaid(order.payment_amount_due!!)
                } else {
                    getRatingOption(order)
                }


                // Cleared after the order is handled so a stale countdown runnable is not reused.
                runnableCodeForDescendingTimer = null






            } else {
                // This is let without a safe call, so globalError may be null; null and any value
                // other than token_invalid do nothing.
                it.errors?.global.let { globalError ->
                    when (globalError) {

                        "token_invalid" -> {
                            // Stored state and token are cleared before leaving, so a relaunch
                            // does not reuse the rejected token.
                            DatabaseHelper.getHelper(getMainActivity()).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)



                            showToast(
                                getMainActivity(),
                                resources.getString(
                                    R.string.token_not_provided
                                )
                            )

                            // This finishes the activity and those below it in its task before the
                            // login screen starts, leaving the account screen as the only one.
                            getMainActivity().finishAffinity()



                            getMainActivity().startActivity(
                                Intent(
                                    getMainActivity(), AccountActivity::class.java
                                )
                            )
                            getMainActivity().animateStart()
                        }

                    }
                }
            }

            disposable?.dispose()

        }

        fun onFailure(it: Throwable) {

            disposable?.dispose()

        }


        // A null order_id is written into the URL as the text null.
        val geoUrl = "https://backend.example/api/orders?order_id=$order_id"

        disposable = ApiService.Factory.create().getOrders(geoUrl)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe({
                onResponse(it)
            }, {
                onFailure(it)
            })
    }






}
