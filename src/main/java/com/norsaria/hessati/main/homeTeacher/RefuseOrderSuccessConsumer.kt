/*
 * Handles the server reply to a refuse-order request. A "success" message collapses the bottom
 * sheet, clears the shared map, hides the new-order view and reloads order state. Any other reply
 * also reloads state, then either logs out on an invalid token or shows a generic error, and then
 * shows the no-internet prompt. Every reply ends by disposing the subscription held in the shared
 * Ref and dismissing loading.
 */
package com.norsaria.hessati.main.homeTeacher

import android.content.Intent
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.norsaria.hessati.R
import com.norsaria.hessati.api.basic.MainReplay
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.logout
import com.norsaria.hessati.utils.noInternet
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.ToastableType

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

class RefuseOrderSuccessConsumer(val fragment: HomeFragment, private val disposable: Ref.ObjectRef<Disposable?>): Consumer<MainReplay> {
    override fun accept(result: MainReplay) {
        // A null message counts as failure and takes the else branch.
        if (result.message != null && result.message == "success") {
            fragment.sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED

            HomeFragment.mMap?.clear()

            fragment.new_order_new?.visibility = View.GONE

            fragment.hasOrder()

        } else {

            fragment.hasOrder()

            // Only the global error "token_invalid" logs out: location updates stop first, then
            // AccountActivity starts before logout runs.
            if (result.errors?.global != null && result.errors?.global.equals("token_invalid")) {
                fragment.stopLocationService()

                showToast(fragment.homeActivity, fragment.resources.getString(R.string.token_invalid), ToastableType.Warning)
                fragment.homeActivity.startActivity(Intent(fragment.homeActivity, AccountActivity::class.java))
                fragment.homeActivity.let {
                    logout(it)
                }
            } else {
                showToast(fragment.homeActivity, fragment.resources.getString(R.string.someError))
            }

            // Reached after either error kind, including after logout.
            noInternet(fragment.homeActivity, RefuseOrderHasOrderAction(this))
        }

        disposable.element?.dispose()
        dissmisLoading(fragment.homeActivity)
    }
}
