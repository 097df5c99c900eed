package com.norsaria.hessati.main.homeTeacher

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.loadCircleImage
import com.norsaria.hessati.utils.loadImage
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class HomeFragment : Fragment() {
    private lateinit var activity: HomeActivity
    lateinit var sheetBehavior: BottomSheetBehavior<View>

    // views for myCurrentOrder  (بداية طلب جديد)
    private var paid_section_new: RelativeLayout? = null
    private var up_icon_new: ImageView? = null
    private var image_new: RoundedImageView? = null
    private var lesson_duration_new: TextView? = null
    private var customer_user_name_new: TextView? = null
    private var customer_rating_bar_new: RatingBar? = null
    private var call_customer_new: CardView? = null
    private var bio_text_new: TextView? = null
    private var send_offer_button_new: Button? = null
    private var send_offer_button2_new: Button? = null
    private var decline_button_new: Button? = null
    private var decline_button2_new: Button? = null
    private var date_text_new: TextView? = null
    private var time_text_new: TextView? = null
    private var time_text2_new: TextView? = null
    private var note_text_new: TextView? = null
    private var payment_text_new: TextView? = null
    private var payment_method_image_new: ImageView? = null
    private var course_test_new: TextView? = null
    private var lessonType_text_new: TextView? = null
    private var location_text_new: TextView? = null
    private var user_name2_new: TextView? = null
    private var rating_bar2_new: RatingBar? = null
    private var image2_new: RoundedImageView? = null
    private var call_button_new: CardView? = null
    private var order_number_new: TextView? = null
    private var order_number2_new: TextView? = null
    private fun paidMoney() {
        var disposable: Disposable? = null
        val api = ApiService.Factory.create()
        // With no current order the request still goes out, with a null order id. The amount is
        // the trimmed text of the payment field, sent as a string.
        val provider = when (myCurrentOrder != null) {
            true -> myCurrentOrder!!.order_id
            else -> null
        }
        disposable = api.paidMoney(
            provider, view!!
                .findViewById<EditText>(R.id.payment_amount_take)
                .text.trim().toString()
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                // The message is matched case-insensitively. Only a "student_has_paid" result
                // hides the payment section; any other successful result is shown to the user as a
                // warning.
                if (it.message.equals("success", true)) {
                    if (it.data?.result == "student_has_paid") {
                        hasOrder()
                        paid_section_new?.visibility = View.GONE
                    } else {
                        getActivity_2()?.let { it1 ->
                            showToast(
                                it1, when (it != null && it.message != null) {
                                    true -> {
                                        it.message
                                    }
                                    else -> {
                                        ""
                                    }
                                }, ToastableType.Warning
                            )
                        }
                    }
                } else if (it?.errors?.global == "token_invalid") {
                    // The stored user state, token and user are all cleared before leaving. The
                    // next screen then starts with no session.
                    DatabaseHelper.getHelper(getActivity_2()).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(getActivity_2(), resources.getString(R.string.token_not_provided))
                    // Finishing the whole task before starting AccountActivity means back cannot
                    // return to this logged-out screen.
                    getActivity_2().finishAffinity()
                    getActivity_2().startActivity(Intent(getActivity_2(), AccountActivity::class.java))
                    getActivity_2().animateStart()
                } else {
                    showToast(getActivity_2(), getActivity_2().resources.getString(R.string.someError))
                }
                // The order state is refreshed and the loading indicator dismissed on every
                // response, whichever branch ran above.
                hasOrder()
                getActivity_2().dissmisLoading()
                // By the time this main-thread callback runs, the assignment above has stored the
                // subscription, so it can be released here.
                disposable?.dispose()
            }, {
                // A failed request takes the same refresh and dismiss path as a response, so the
                // loading indicator is never left showing.
                hasOrder()
                getActivity_2().dissmisLoading()
                disposable?.dispose()
                Log.e("Throwable", it.toString())
            })
    }


    /**
     * This binds myCurrentOrder into the new-order sheet. It needs sheetBehavior and activity
     * initialised and a non-null current order.
     */
    private fun initNewOrder() {
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        up_icon_new?.setOnClickListener {
            sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        //image of customer
        image_new?.loadImage(myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null) {
                true -> myCurrentOrder?.customer?.image
                else -> null
            }
        })
        lesson_duration_new?.text =
            myCurrentOrder?.lesson_duration
        customer_user_name_new?.text = myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null) {
                true -> myCurrentOrder?.customer?.name
                else -> null
            }
        }
        customer_rating_bar_new?.rating = myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null && myCurrentOrder?.customer?.rating != null) {
                // The rating is converted through its string form, so "4.5" becomes 4.5F. A
                // missing customer or rating gives 0F, and so does a missing order, via the elvis.
                true -> myCurrentOrder?.customer?.rating.toString().toFloat()
                else -> 0F
            }
        } ?: 0F
        call_customer_new?.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in. It places no call and
            // needs no call permission.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + myCurrentOrder?.let {
                when (myCurrentOrder?.customer != null) {
                    true -> myCurrentOrder?.customer?.phone
                    else -> null
                }
            })
            startActivity(intent)
        }
        bio_text_new?.text = myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null) {
                true -> myCurrentOrder?.customer?.profile
                else -> null
            }
        }
        send_offer_button_new?.setOnClickListener {
            // Both offer buttons open the paid view for the same order id.
            initPaidView(
                myCurrentOrder?.let {
                    when (myCurrentOrder?.order_id != null) {
                        true -> myCurrentOrder?.order_id
                        else -> null
                    }
                }
            )
        }
        send_offer_button2_new?.setOnClickListener {
            initPaidView(
                myCurrentOrder?.let {
                    when (myCurrentOrder?.order_id != null) {
                        true -> myCurrentOrder?.order_id
                        else -> null
                    }
                }
            )
        }
        decline_button_new?.setOnClickListener {
            refuseOrder(
                myCurrentOrder?.let {
                    when (myCurrentOrder?.order_id != null) {
                        true -> myCurrentOrder?.order_id
                        else -> null
                    }
                }
            )
        }
        decline_button2_new?.setOnClickListener {
            refuseOrder(
                myCurrentOrder?.let {
                    when (myCurrentOrder?.order_id != null) {
                        true -> myCurrentOrder?.order_id
                        else -> null
                    }
                }
            )
        }
        date_text_new?.text = myCurrentOrder?.date

        time_text_new?.text = myCurrentOrder?.time

        // The match on "NOW" is case-sensitive. Any other type, including null, shows as
        // scheduled.
        if (myCurrentOrder?.let {
                when (myCurrentOrder?.type != null) {
                    true -> myCurrentOrder?.type
                    else -> null
                }
            } == "NOW") {
            time_text2_new?.text = resources.getString(R.string.now)

        } else {
            time_text2_new?.text = resources.getString(R.string.scheduled)

        }

        note_text_new?.text =
            myCurrentOrder?.customer_notes

        // Only an exact "cash" shows the cash label and icon. Every other value, including null,
        // is shown as card.
        if (myCurrentOrder?.let {
                when (myCurrentOrder?.payment_method != null) {
                    true -> myCurrentOrder?.payment_method
                    else -> null
                }
            } == "cash") {
            payment_text_new?.text =
                activity.resources.getString(R.string.cash)
            payment_method_image_new?.setImageDrawable(
                resources
                    .getDrawable(R.drawable.cash)
            )
        } else {
            payment_text_new?.text =
                activity.resources.getString(R.string.card)
            payment_method_image_new?.setImageDrawable(
                resources
                    .getDrawable(R.drawable.q25)
            )
        }

        // The text reads "category/subject", e.g. "Math/Algebra". A missing part is rendered by
        // the string template as the text "null".
        course_test_new?.text =
            "${
                myCurrentOrder?.let {
                    when (myCurrentOrder?.subject != null
                            && myCurrentOrder?.subject?.category != null) {
                        true -> myCurrentOrder?.subject?.category?.name
                        else -> null
                    }
                }
            }" + "/" + "${
                myCurrentOrder?.let {
                    when (myCurrentOrder?.subject != null) {
                        true -> myCurrentOrder?.subject?.name
                        else -> null
                    }
                }
            }"

        // is_remote is compared as the string "0". Any other value, including null, is shown as a
        // remote video lesson.
        if (myCurrentOrder?.let {
                when (myCurrentOrder?.is_remote != null) {
                    true -> myCurrentOrder?.is_remote
                    else -> null
                }
            } == "0") {
            lessonType_text_new?.text =
                resources.getText(R.string.attendingTheTeacher)
        } else {
            lessonType_text_new?.text =
                resources.getText(R.string.remoteVideo)
        }

        location_text_new?.text =
            myCurrentOrder?.address

        image2_new?.loadCircleImage(myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null) {
                true -> myCurrentOrder?.customer?.image
                else -> null
            }
        })
        user_name2_new?.text = myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null) {
                true -> myCurrentOrder?.customer?.name
                else -> null
            }
        }

        rating_bar2_new?.rating = myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null
                    && myCurrentOrder?.customer?.rating != null) {
                true -> myCurrentOrder?.customer?.rating.toString().toFloat()
                else -> 0F
            }
        } ?: 0F
        call_button_new?.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + myCurrentOrder?.let {
                when (myCurrentOrder?.customer != null) {
                    true -> myCurrentOrder?.customer?.phone
                    else -> null
                }
            })
            startActivity(intent)
        }

        order_number_new?.text = myCurrentOrder?.order_id
        order_number2_new?.text = myCurrentOrder?.order_id

        // Latitude and longitude must both be present and parse as doubles; otherwise this throws
        // and the sheet is left partly bound.
        moveCameraToLocation(
            LatLng(
                myCurrentOrder!!.latitude!!.toDouble(),
                myCurrentOrder!!.longitude!!.toDouble()
            )
        )
    }
    /**
     * These members are shared by every instance of the fragment. myCurrentOrder is the order that
     * both initNewOrder and paidMoney read.
     */
    companion object {
        fun stopDescendingTimer() {
            // Passing null removes every pending callback and message on this handler, not only
            // the timer runnable.
            descendingTimerHandler.removeCallbacksAndMessages(null)

        }

        fun getRunnableCodeForDescendingTimer(): Runnable? {
            return runnableCodeForDescendingTimer
        }

        fun setRunnableCodeForDescendingTimer(runnableCodeForDescendingTimer: Runnable?) {
            HomeFragment.runnableCodeForDescendingTimer = runnableCodeForDescendingTimer
        }

        fun clearAllMarkers() {
            // GoogleMap.clear removes all markers, polylines, polygons and overlays from the map.
            mMap?.clear()
        }

        var myCurrentOrder: HasOrderResult.Data.Order? = null
    }
}
