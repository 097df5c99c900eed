/*
 * Handles a tap on the arrived control: after the user confirms in a dialog, it sends an arrival
 * notification for HomeFragment's current order through ApiService and shows a loading indicator
 * until the call ends. The request runs on an io thread and its result is handled on the main
 * thread. On any response it stops the countdown kept in HomeFragment's shared
 * descendingTimerHandler and clears its runnable; on error it only dismisses the loading indicator
 * and logs the error.
 */
package com.norsaria.hessati.main.homeTeacher

import android.util.Log
import android.view.View
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.utils.confirmationDialog
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

internal class ArrivedClickListener(private val fragment: HomeFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        //arrived to place send notification
        confirmationDialog(
            fragment.homeActivity,
            fragment.send_notification_new!!,
            fragment.resources.getString(R.string.arrived_to_location),
            fragment.resources.getString(R.string.are_you_sure_arrived_to_location)
        ) {
            var sendDisposable: Disposable? = null // used to cancel disposable
            fragment.homeActivity.showLoading()
            sendDisposable = ApiService.create().sendNotificationArrive(HomeFragment.myCurrentOrder?.order_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({
                    // The message is compared ignoring case, so "Success" also passes; any other
                    // message only adds an error toast, and the timer and loading steps below
                    // still run.
                    if (!it.message.equals("success", true)) {
                        fragment.homeActivity.showToast(
                            fragment.homeActivity.resources.getString(R.string.someError)
                        )
                    }
                    HomeFragment.descendingTimerHandler.removeCallbacksAndMessages(null)
                    HomeFragment.runnableCodeForDescendingTimer = null
                    dissmisLoading(fragment.homeActivity)
                    // The subscription is disposed once its response or error has been handled.
                    if (sendDisposable != null)
                        sendDisposable!!.dispose()
                }, { error ->
                    dissmisLoading(fragment.homeActivity)
                    if (sendDisposable != null)
                        sendDisposable!!.dispose()
                    Log.e("Throwable", error.toString())
                })
        }
    }
}
