package com.norsaria.hessati.main.homeTeacher

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.norsaria.hessati.Events
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.showLoading
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class HomeFragment : Fragment() {


    /**
     * Reading this before initBottomSheet assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var sheetBehavior: BottomSheetBehavior<View>
    var new_order_new : RelativeLayout? = null
    private var SerivceFinishedDisposable: Disposable? = null
    private var provider_start_orderDisposable: Disposable? = null
    private var ComplaintHasArisenDisposable: Disposable? = null
    private var event_order_was_canceled_disposable: Disposable? = null
    private var orderHasBeenCancelledByAdminDisposable: Disposable? = null
    private var acceptOfferDisposable: Disposable? = null
    private var event_YOUR_OFFER_WAS_NOT_SELECTED: Disposable? = null
    private var updateScreenDisposable: Disposable? = null
    private var updateDisposable: Disposable? = null
    private var createDisposable: Disposable? = null
    private var cancelDisposable: Disposable? = null
    private var activity : HomeActivity? = null

        // Drops any previous subscriptions and subscribes again to all order events;
        // each handler re-subscribes after it runs.
        internal fun initEvents() {

        // Each subscription is disposed before its field is replaced, so calling this again does
        // not leave the earlier subscriptions running alongside the new ones and firing every
        // handler twice.
        orderHasBeenCancelledByAdminDisposable?.dispose()
        updateScreenDisposable?.dispose()
        createDisposable?.dispose()
        updateDisposable?.dispose()
        cancelDisposable?.dispose()
        SerivceFinishedDisposable?.dispose()
        provider_start_orderDisposable?.dispose()
        ComplaintHasArisenDisposable?.dispose()
        acceptOfferDisposable?.dispose()
        event_order_was_canceled_disposable?.dispose()
        event_YOUR_OFFER_WAS_NOT_SELECTED?.dispose()
            event_YOUR_OFFER_WAS_NOT_SELECTED = Events.event_YOUR_OFFER_WAS_NOT_SELECTED()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged()
                .subscribe({
                    showCancelDialog(resources.getString(R.string.The_student_accepted_another_teacher_s_offer))
                    // This disposes the subscription that is running this handler and creates a
                    // fresh one. Because each new chain starts its own distinctUntilChanged, an
                    // event equal to the previous one is delivered again.
                    initEvents()
                }, { it.printStackTrace() })
        event_order_was_canceled_disposable = Events.event_order_was_canceled()
            .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({

                showCancelDialog(resources.getString(R.string.submission_of_offers))
                initEvents()
            }, { it.printStackTrace() })

        acceptOfferDisposable = Events.event_offer_accept()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                // The order is kept: the order state is reloaded first, then subscriptions are
                // renewed, and the accepted-offer UI comes last.
                hasOrder()
                initEvents()
                showOfferAccept()

            }, { it.printStackTrace() })
        orderHasBeenCancelledByAdminDisposable = Events.event_order_has_been_cancelled_by_admin()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()

            }, { it.printStackTrace() })


        ComplaintHasArisenDisposable =
            Events.eventComplaintHasArisen().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    // The comparison is exact and case-sensitive. Any version string other than
                    // "enterprise" takes the else branch.
                    var version = getString(R.string.version)


                    when (version) {
                        "enterprise" -> {
                            Events.update_screen()
                        }
                        else -> {
                            Events.event_order_was_canceled()
                        }
                    }


                }, { it.printStackTrace() })
        updateScreenDisposable = Events.eventUpdateScreen()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })
        createDisposable = Events.eventOrderCreated()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })
        updateDisposable = Events.eventOrderUpdated()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })
        cancelDisposable = Events.eventOrderCanceled()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })

        SerivceFinishedDisposable = Events.eventSerivceFinished()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })
        provider_start_orderDisposable = Events.event_event_provider_start_order()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })
    }


    private fun initBottomSheet() {

        // new_order_new must be assigned before this runs, or the !! throws a
        // NullPointerException.
        sheetBehavior = BottomSheetBehavior.from(new_order_new!!)

        sheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {

            }

            // Cross-fades the collapsed and expanded contents while the sheet slides.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The two alphas always sum to 1. At slideOffset 0.25, the second view is at 0.25
                // and the first at 0.75. At 0 only the first shows, and at 1 only the second.
                requireView().findViewById<NestedScrollView>(R.id.second).alpha =
                    slideOffset
                requireView().findViewById<LinearLayout>(R.id.first).alpha =
                    1 - slideOffset
            }
        })

    }
    internal fun hasOrder() {

        // This is paired with dissmisLoading in both the success and error callbacks, so the
        // loading indicator closes on either outcome.
        showLoading(activity)

        hideKeyboard(activity)


        // This is declared before it is assigned so both callbacks can capture it and dispose
        // their own subscription after the single response.
        var disposable: Disposable? = null
        disposable = ApiService.Factory.create().hasOrder()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe ({
                    disposable?.dispose()
                    dissmisLoading(getActivity_2())
                },
                object : Consumer<Throwable>{
                    override fun accept(it: Throwable?) {
                        disposable?.dispose()
                        dissmisLoading(getActivity_2())
                        Log.e("Throwable", it.toString())
                    }

                })

    }

}
