/*
 * Asks the server to cancel the order at the adapter position given at construction, showing a
 * loading indicator while the request runs on the io scheduler. The reply is handled on the main
 * thread. A "success" message with the canceled result shows a confirmation dialog and removes the
 * row, while any other success shows the server message as a warning. An invalid token clears the
 * stored login and restarts at the account screen. Loading is dismissed and the subscription
 * disposed on both the reply and error paths.
 */
package com.norsaria.hessati.main.previousOrders

import android.content.Intent
import android.util.Log
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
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
 * Callback taking the cancel reason's key and message; the position fixed at construction picks
 * both the order id and the row removed.
 */
class PreviousOrderCancelOrderAction(private val adapter: PreviousOrderAdapter, private val position: Int) : (String, String) -> Unit {
    override fun invoke(reasonKey: String, reasonMessage: String) {
        // Declared before assignment so both callbacks can dispose the subscription once the
        // single reply arrives.
        var suspendDisposable: Disposable? = null
        showLoading(adapter.activity!!)
        // The order id is read through safe calls on myData, so a null list passes a null id.
        suspendDisposable = ApiService.create().suspendOrder(adapter.myData?.get(position)?.order_id, reasonKey, reasonMessage)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ mainReplay ->
                //onSuccess
                if (mainReplay.message.equals("success", true)) {
                    // Only this exact result string counts as canceled; any other successful reply
                    // falls through to the warning toast.
                    if (mainReplay.data?.result == "order_has_been_successfully_canceled") {
                        showOrderCanceledDialog(adapter.activity!!, PreviousOrdersActivity.activityMainContainer, mainReplay.data!!.order.orderId)
                        // Removes by the fixed construction position, then redraws the whole list.
                        adapter.myData?.removeAt(position)
                        adapter.notifyDataSetChanged()
                    } else {
                        adapter.activity?.let {
                            showToast(it, mainReplay.message ?: "", ToastableType.Warning)
                        }
                    }
                } else if (mainReplay.errors?.global == "token_invalid") {
                    //delete token and it's user and turn login with new token
                    DatabaseHelper.getHelper(adapter.activity!!).deleteUserState()
                    // The stored token and user are cleared before redirecting, so the account
                    // screen starts without a login.
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(adapter.activity!!, adapter.activity!!.resources.getString(R.string.token_not_provided))
                    // Closes this task's activities before opening the account screen.
                    adapter.activity!!.finishAffinity()
                    adapter.activity!!.startActivity(Intent(adapter.activity!!, AccountActivity::class.java))
                    adapter.activity!!.animateStart()
                } else {
                    showToast(adapter.activity!!, adapter.activity!!.resources.getString(R.string.someError))
                }
                dissmisLoading(adapter.activity!!)
                suspendDisposable?.dispose()
            }
            ) {
                //onError
                dissmisLoading(adapter.activity!!)
                suspendDisposable?.dispose()
                // The error path only logs; no toast is shown.
                Log.e("Throwable", it.toString())
            }
    }

}
