/*
 * Cancels the teacher's current order from the home screen. A click shows CancelSheets, and its
 * callback sends suspendOrder for the order held in HomeFragment's companion, handling the answer
 * on the main thread. The answer either ends the order and resets the shared map and countdown
 * state, signs the user out on an invalid token, or shows a message. The companion fields are
 * shared with HomeFragment, so this listener changes the fragment's state directly.
 */
package com.norsaria.hessati.main.homeTeacher

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.homeTeacher.HomeFragment.Companion.descendingTimerHandler
import com.norsaria.hessati.main.homeTeacher.HomeFragment.Companion.mMap
import com.norsaria.hessati.main.homeTeacher.HomeFragment.Companion.myCurrentOrder
import com.norsaria.hessati.main.homeTeacher.HomeFragment.Companion.runnableCodeForDescendingTimer
import com.norsaria.hessati.main.sheet.cancel.CancelSheets
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showOrderCanceledDialog
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Opens the cancel sheet and sends the chosen reason and note to suspend the current order.
 */
internal class CancelOrderClickListener(val fragment: HomeFragment) : View.OnClickListener{
    override fun onClick(v: View?) {
        // Nothing is sent until the sheet calls back with the chosen reason and note.
        CancelSheets.getInstance(fragment.homeActivity) { reason, note ->
            var suspendDisposable: Disposable? = null
            fragment.homeActivity.showLoading()
            // The request runs on an io thread and answers on the main thread; the disposable is
            // kept so the callbacks can end the subscription themselves.
            suspendDisposable = ApiService.Factory.create()
                .suspendOrder(myCurrentOrder?.order_id, reason, note)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe(
                    {
                        // The message is compared ignoring case, so "Success" also takes this
                        // branch.
                        if (it.message.equals("success", true))
                            // Only this result counts as a cancellation. Any other result under a
                            // "success" message shows the server message as a warning.
                            if (it.data?.result == "order_has_been_successfully_canceled") {
                                // The id shown comes from the server's answer, not from
                                // myCurrentOrder.
                                val order_id = it.data.order.orderId
                                fragment.homeActivity.showOrderCanceledDialog(
                                    fragment.requireView()
                                        .findViewById<CoordinatorLayout>(R.id.mainContainer),
                                    order_id
                                )
                                // Clears the map, the picked-offer state and the pending countdown
                                // callbacks before hasOrder() refreshes the screen.
                                mMap?.clear()
                                fragment.studentPickedMyOffer = false
                                // Passing null removes every pending callback and message of the
                                // shared handler, whatever posted them.
                                descendingTimerHandler.removeCallbacksAndMessages(null)
                                // Dropping the companion reference leaves no countdown runnable
                                // stored after the cancel.
                                runnableCodeForDescendingTimer = null
                                // hasOrder runs last, after the local state is reset, so the
                                // refresh starts from a cleared map.
                                fragment.hasOrder()
                            } else
                                fragment.homeActivity?.showToast(
                                    it?.message ?: "",
                                    ToastableType.Warning
                                )
                        else if (it?.errors?.global == "token_invalid") {
                            // An invalid token wipes the stored user state, token and user. It
                            // then closes this activity and those below it in the task, and starts
                            // AccountActivity.
                            DatabaseHelper.getHelper(fragment.homeActivity)
                                .deleteUserState()
                            // Token and user are cleared before finishAffinity runs and
                            // AccountActivity starts.
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            fragment.homeActivity.showToast(
                                fragment.resources.getString(R.string.token_not_provided)
                            )
                            fragment.homeActivity.finishAffinity()
                            fragment.homeActivity.startActivity(
                                Intent(
                                    fragment.homeActivity,
                                    AccountActivity::class.java
                                )
                            )
                            fragment.homeActivity.animateStart()

                        } else {
                            // A failure with any other global error shows a generic text; the
                            // server's own message is not shown here.
                            fragment.homeActivity.showToast(
                                fragment.homeActivity.resources.getString(R.string.someError)
                            )
                        }
                        // Loading is dismissed and the subscription disposed on every success
                        // outcome.
                        fragment.homeActivity.dissmisLoading()
                        // The safe call tolerates an answer delivered before the assignment above
                        // has happened.
                        suspendDisposable?.dispose()
                    },
                    {
                        // Request errors are only logged; the user sees no message.
                        fragment.homeActivity.dissmisLoading()
                        suspendDisposable?.dispose()
                        Log.e("Throwable", it.toString())
                    })
        }.show(fragment.homeActivity.supportFragmentManager, "bottomSheetDialog")
    }
}
