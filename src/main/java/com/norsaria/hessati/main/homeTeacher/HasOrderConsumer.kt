/*
 * Handles the has-order response and sets the home screen to match it. On success it either adopts
 * the returned order as the shared HomeFragment.myCurrentOrder and starts the order flow, or
 * resets every order panel and the map and loads offers. The order count is shown in both cases.
 * Auth failures clear the stored token and user and restart at AccountActivity, and other errors
 * show a retry prompt wired to HasOrderRetryAction. Each path ends by disposing the held
 * subscription and dismissing the loading indicator.
 */
package com.norsaria.hessati.main.homeTeacher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.cardview.widget.CardView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.main.profile.ProviderProfileActivity
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.logout
import com.norsaria.hessati.utils.noInternet
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

/**
 * The disposable is read only at the end of accept, so the caller can store the subscription into
 * this holder after building the consumer.
 */
class HasOrderConsumer(val fragment: HomeFragment, private val disposable: Ref.ObjectRef<Disposable?>) :
    Consumer<HasOrderResult> {
    override fun accept(hasOrderResult: HasOrderResult) {
        if (hasOrderResult.message != null && hasOrderResult.message == "success") {
            // A missing address sends the user to the profile screen but does not stop the order
            // handling below.
            if (hasOrderResult.data?.has_location_set == false)
            {
                showToast(

                    fragment.activity as Context,
                    fragment.resources.getString(R.string.you_have_to_set_address),
                    ToastableType.Warning
                )
                (fragment.activity as Activity).startActivity(
                    Intent(
                        fragment.activity as Context,
                        ProviderProfileActivity::class.java
                    )
                )
            }
                if (hasOrderResult.data?.order != null) {
                HomeFragment.myCurrentOrder = hasOrderResult.data.order

                fragment.hello_section_new?.visibility = View.GONE
                fragment.orderProcess()



                fragment.addStudentMarker(HomeFragment.myCurrentOrder)

                // The flag is set only for orders that are not SCHEDULED and whose status is not
                // RECEIVING_OFFERS; otherwise it keeps its previous value.
                if (hasOrderResult.data.order.type == "SCHEDULED" || hasOrderResult.data.order.status == "RECEIVING_OFFERS") {

                } else {
                    fragment.studentPickedMyOffer = true
                }



            } else {
                // With no order, every order-related panel is hidden, and the route, map and start
                // marker are cleared. The current-location card's click handler is then triggered
                // before offers are fetched.
                fragment.paid_section_new?.visibility = View.GONE
                fragment.hello_section_new?.visibility = View.VISIBLE

                fragment.new_order_new?.visibility = View.GONE
                fragment.ONLINE_LESSON_NEW?.visibility=View.GONE

                fragment.on_way_section_new?.visibility = View.GONE
                fragment.lesson_time_section_new?.visibility = View.GONE
                fragment.road_to_customer_new?.visibility = View.GONE
                LocationUtil.shortestPathPolyline?.remove()
                HomeFragment.mMap?.clear()
                fragment.startMarker?.remove()
                fragment.requireView().findViewById<CardView>(R.id.currentLocation).callOnClick()


                fragment.getOffersData()




            }
            fragment.current_order_count_new?.text = hasOrderResult.data?.order_count.toString()
        } else {
            // token_invalid and account_pending_verification match case-insensitively. Both stop
            // location updates, wipe the token and user, call logout and finish the activity
            // together with those below it in the task after opening AccountActivity.
            if (hasOrderResult.errors?.global != null && (  hasOrderResult.errors.global.equals(
                    "token_invalid",
                    ignoreCase = true
                )
                        || hasOrderResult.errors.global.equals(
                    "account_pending_verification",
                    ignoreCase = true
                ))
            ) {
                fragment. stopLocationService()

                Hawk.put("Token", null)
                saveUser(null)
                logout(fragment.activity as Activity)
                showToast(
                    fragment.activity as Context,
                        fragment.resources.getString(R.string. token_invalid),
                    ToastableType.Warning
                )
                (fragment.activity as Activity).startActivity(
                    Intent(
                        fragment.activity as Context,
                        AccountActivity::class.java
                    )
                )
                (fragment.activity as Activity).finishAffinity()
            }
   else  if (hasOrderResult.errors?.global != null  && hasOrderResult.errors.global == "account_is_blocked_by_admin_please_try_again_later") {
                // The blocked-account check is an exact match and, unlike the branch above, skips
                // logout.
                Hawk.put("Token", null)
                saveUser(null)

                showToast(
                    fragment.activity as Context,
                    fragment.resources.getString(R.string. account_is_blocked_by_admin_please_try_again_later),
                    ToastableType.Warning
                )
                fragment. stopLocationService()
                (fragment.activity as Activity).startActivity(
                    Intent(
                        fragment.activity as Context,
                        AccountActivity::class.java
                    )
                )
                (fragment.activity as Activity).finishAffinity()
            } else {
                // Any other failure shows a generic error and offers a retry that calls hasOrder
                // again.
                showToast(fragment.activity as Context, fragment.resources.getString(R.string.someError))
                (fragment.activity as Activity).noInternet(HasOrderRetryAction(this@HasOrderConsumer))
            }
        }
        // This runs after every branch, so the subscription is released whichever branch ran.
        disposable.element?.dispose()
          dissmisLoading(fragment.activity as Activity)

    }
}
