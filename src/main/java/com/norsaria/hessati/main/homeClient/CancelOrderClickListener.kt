/*
 * Shows the cancel bottom sheet and, once the user submits a reason and description, sends a
 * suspend request for the shared current order. The reply then drives MainFragment's state. A
 * confirmed cancellation shows the canceled dialog, resets the offer flags, stops the descending
 * timer and returns the screen to its no-order layout. An invalid token logs the user out to
 * AccountActivity. The loading indicator is shown before the request, and the subscription is
 * disposed in both the reply path and the error path.
 */
package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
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

class CancelOrderClickListener(val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        CancelSheets.getInstance(fragment.mainActivity) { reason, descreption ->


            var cancelOfferDisposable: Disposable? = null
            fragment.mainActivity.showLoading()
            // The order id comes from the shared current order. It is sent empty when it is null.
            cancelOfferDisposable = ApiService.create().suspendOrder(MainFragment.myCurrentOrder?.order_id ?: "",reason ?: "",descreption)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({
                    run {
                        // The message is compared ignoring case, and any other message falls to
                        // the error branch below.
                        if (it.message.equals("success", true)) {

                            // A success message with a different result is not a cancellation;
                            // that message is shown as a warning instead.
                            if (it.data?.result == "order_has_been_successfully_canceled") {
                                val order_id = it.data.order.orderId

                                showOrderCanceledDialog(fragment.mainActivity,fragment.requireView().findViewById<CoordinatorLayout>(
                                    R.id.mainContainer), order_id)

                                // These companion flags are shared with the rest of MainFragment,
                                // which reads them to know the picked offer is gone.
                                MainFragment.teacherOfferPicked = false

                                MainFragment.pickedOfferCanceled = true


                                // Passing null removes every pending callback, so the countdown
                                // stops ticking before its runnable is cleared.
                                fragment.descendingTimerHandler.removeCallbacksAndMessages(null)
                                MainFragment.runnableCodeForDescendingTimer = null

                                fragment.teacherIsHere = true

                                // Recenters the map point and asks the fragment to reload its
                                // order state after the cancellation.
                                MainFragment.showCenteredPoint()
                                fragment.hasOrder()


                                // Brings back the bottom sheet and its shadow and hides the
                                // on-the-way section.
                                fragment.bottom_sheet_new?.visibility = View.VISIBLE
                                fragment.shadow_bottom_new?.visibility = View.VISIBLE
                                fragment.on_the_way_section_new?.visibility = View.GONE


                            } else {
                                fragment.mainActivity.showToast(
                                    it.message ?: "",
                                    ToastableType.Warning
                                )

                            }
                        } else {

                            // An invalid token deletes the stored user state, clears the saved
                            // Token and User, and closes every activity in the task before opening
                            // the login screen.
                            if (it.errors?.global == "token_invalid") {
                                DatabaseHelper.getHelper(fragment.mainActivity).deleteUserState()
                                Hawk.put("Token", null)
                                Hawk.put("User", null)
                                fragment.mainActivity.showToast(fragment.resources.getString(R.string.token_not_provided))
                                fragment.mainActivity.finishAffinity()
                                val i = Intent(fragment.mainActivity, AccountActivity::class.java)
                                fragment.mainActivity.startActivity(i)

                                // custom transition
                                fragment.mainActivity.animateStart()
                            } else {
                                // Any other error gets a generic message, without the server's own
                                // text.
                                fragment.mainActivity.showToast(fragment.mainActivity.resources.getString(R.string.someError))

                            }


                        }
                        // Runs after every reply branch, so loading always ends once a reply
                        // arrives.
                        dissmisLoading(fragment.mainActivity)
                        cancelOfferDisposable?.dispose()


                    }
                }) { t: Throwable? ->
                    dissmisLoading(fragment.mainActivity)
                    // On a failed request the loading indicator is dismissed and the throwable is
                    // logged; the user sees no toast.
                    cancelOfferDisposable?.dispose()

                    Log.e("Throwable", t.toString())
                }




        }.show(fragment.mainActivity.supportFragmentManager, "bottomSheetDialog")
    }


}
