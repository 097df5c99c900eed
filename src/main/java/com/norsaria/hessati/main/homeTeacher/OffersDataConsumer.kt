/*
 * Turns a teacher offers response into the home screen's welcome section, or ends the session when
 * the server rejects the token. On "success", the number of offers picks one of two states: a
 * tappable section that opens the offers list with a hand image, or a no-requests message with a
 * cup image. Any other message with a "token_invalid" global error clears the stored user state,
 * token and user, then restarts at the account screen. Other errors show the no-requests text.
 * After the chosen branch, the shared disposable is disposed, so one result ends the subscription.
 */
package com.norsaria.hessati.main.homeTeacher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.TeacherOffersResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.offersList.OffersListActivity
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.loadResourceImage
import com.norsaria.hessati.utils.Log_Search
import com.norsaria.hessati.utils.logSearch
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

/**
 * Data consumer for TeacherOffersResult in HomeFragment.
 * Shows the pending offers count, or logs out when the token is invalid.
 *
 * @param fragment The HomeFragment used for Android context
 * @param disposable Reference to the disposable for cleanup
 */
class OffersDataConsumer(
    private val fragment: HomeFragment,
    private val disposable: Ref.ObjectRef<Disposable>
) : Consumer<TeacherOffersResult> {
    override fun accept(it: TeacherOffersResult) {
        when (it.message) {
            "success" -> {
                (fragment.activity as Activity).Log_Search("Offers")
                (fragment.activity as Activity).logSearch("Offers")
                // A null data or offers list counts as zero, so it takes the empty branch instead
                // of failing.
                val size = it.data?.offers?.size ?: 0
                if (size > 0) {
                    fragment.view!!
                        .findViewById<FlexboxLayout>(R.id.welcome_section).setOnClickListener {
                            val activity = fragment.activity as Activity
                            activity.startActivity(
                                Intent(
                                    activity,
                                    OffersListActivity::class.java
                                )
                            )
                        }

                    // The text is built from two string resources around the count; for 3 offers
                    // it reads you_have, then " 3 ", then the pending offers text.
                    fragment.view!!
                        .findViewById<TextView>(R.id.hello_message).text =
                        fragment.resources.getString(R.string.you_have) + " " + it.data?.offers?.size + " " + fragment.resources.getString(
                            R.string.pending_offers_waiting_for_accept
                        )
                    fragment.view!!.findViewById<ImageView>(R.id.cup_image).visibility =
                        View.VISIBLE
                    fragment.view!!
                        .findViewById<ImageView>(R.id.cup_image)
                        .loadResourceImage(R.drawable.hand)
                } else {
                    // An empty listener replaces the one a previous non-empty result may have set,
                    // so a tap no longer opens the offers list.
                    fragment.view!!
                        .findViewById<FlexboxLayout>(R.id.welcome_section)?.setOnClickListener {
                        }

                    fragment.view!!
                        .findViewById<TextView>(R.id.hello_message)?.text =
                        fragment.resources.getString(R.string.we_do_not_have_any_requests_at_the_moment)
                    fragment.view!!
                        .findViewById<ImageView>(R.id.cup_image)?.visibility = View.VISIBLE
                    fragment.view!!
                        .findViewById<ImageView>(R.id.cup_image)
                        ?.loadResourceImage(R.drawable.cup_1)

                }
            }
            else -> {
                when (it.errors?.global) {
                    "token_invalid" -> {
                        // The stored user state, token and user are cleared before any activity is
                        // finished or started.
                        DatabaseHelper.getHelper(fragment.homeActivity).deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        (fragment.activity as Context).showToast(fragment.resources.getString(R.string.token_not_provided))
                        // finishAffinity closes this task's activities, so Back from the account
                        // screen does not return to the home screen; the activity is still usable
                        // for the startActivity call that follows.
                        fragment.activity!!.finishAffinity()
                        val activity = fragment.activity as Activity
                        activity.startActivity(
                            Intent(
                                activity,
                                AccountActivity::class.java
                            )
                        )
                        (fragment.activity as Activity).animateStart()

                    }
                    else -> {
                        // Errors other than token_invalid show the same empty-state text and cup
                        // image as a successful response with zero offers.
                        fragment.view!!
                            .findViewById<TextView>(R.id.hello_message).text =
                            fragment.resources.getString(R.string.we_do_not_have_any_requests_at_the_moment)
                        fragment.view!!.findViewById<ImageView>(R.id.cup_image).visibility =
                            View.VISIBLE
                        fragment.view!!
                            .findViewById<ImageView>(R.id.cup_image)
                            .loadResourceImage(R.drawable.cup_1)
                    }
                }
            }
        }
        // Runs after whichever branch was taken and disposes the subscription held in the shared
        // reference.
        disposable.element?.dispose()
    }
}
