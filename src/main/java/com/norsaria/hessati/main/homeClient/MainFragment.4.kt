package com.norsaria.hessati.main.homeClient

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.PaymentBrands
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.logSelectContent
import com.norsaria.hessati.utils.Log_SelectContent
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.SimpleDialog
import com.norsaria.hessati.utils.supportsRecurring
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

// Order flow on the client's home screen: clearing the chosen options, validating the
// order form, submitting the order and reacting to the server's reply.
class MainFragment : Fragment() {
    lateinit var mainActivity: MainActivity
        private set
    private var date_schedule: String? = null
    private var time_schedule: String? = null
    var duration: Int? = null

    lateinit var model: NewOrderModel
    lateinit var data2: List<PaymentBrands.Data.PaymentBrand>
    private var createOrderDisposable: Disposable? = null

    companion object {
        /**
         * This is held statically and so survives individual fragment instances.
         */
        var sheetBehavior: BottomSheetBehavior<View>? = null
    }

    /**
     * This needs the fragment's view to exist, since requireView throws otherwise.
     */
    private fun clearChoose(){
        requireView().findViewById<RelativeLayout>(R.id.choose1).background =
            resources.getDrawable(R.drawable.background_with_border)
        requireView().findViewById<RelativeLayout>(R.id.choose2).background =
            resources.getDrawable(R.drawable.background_with_border)
        requireView().findViewById<RelativeLayout>(R.id.choose3).background =
            resources.getDrawable(R.drawable.background_with_border)

        requireView().findViewById<TextView>(R.id.choose1_text).setTextColor(
            resources.getColor(android.R.color.black)
        )
        requireView().findViewById<TextView>(R.id.choose2_text).setTextColor(
            resources.getColor(android.R.color.black)
        )
        requireView().findViewById<TextView>(R.id.choose3_text).setTextColor(
            resources.getColor(android.R.color.black)
        )
    }

    /**
     * The checks run in a fixed order. The first missing field raises its toast and returns before
     * any request is sent.
     */
    private fun createOrder() {
        if (model.subject_id.isNullOrEmpty()) {
            showToast(mainActivity, resources.getString(R.string.you_have_to_choose_subject))
            return
        }
        if ((model.latitude.isNullOrEmpty() || model.latitude.isNullOrEmpty())
            || model.address.isNullOrEmpty()
        ) {
            showToast(mainActivity, resources.getString(R.string.you_have_to_choose_address))
            return
        }
        if (model.type.equals("SCHEDULED", true)) {
            if (time_schedule.isNullOrEmpty()) {
                showToast(mainActivity, resources.getString(R.string.you_have_to_choose_time))
                return
            }
        }
        if (model.type.equals("SCHEDULED", true)) {
            if (date_schedule.isNullOrEmpty()) {
                showToast(mainActivity, resources.getString(R.string.you_have_to_choose_date))
                return
            }
        }
        if (model.duration.isNullOrEmpty()) {
            showToast(mainActivity, resources.getString(R.string.you_have_to_choose_duration))
            return
        }

        // Remote orders can be paid only by credit card.
        if (model.is_remote == "1" && !requireView().findViewById<RadioButton>(R.id.credit).isChecked) {
            showToast(
                mainActivity,
                resources.getString(R.string.Please_choose_a_payment_method)
            )
            return
        }

        // A remote order stops here only when payment_brand is exactly false; null lets the order
        // through. supportsRecurring is handed data2, so data2 must be initialized before this
        // point.
        if (model.is_remote == "1" && model.payment_brand == false
        ) {
            supportsRecurring(
                mainActivity,
                requireView().findViewById<Button>(R.id.create_order),
                data2
            )
            return
        }

        if (model.type.equals("SCHEDULED", true)) {
            // due_date is date_schedule, a single space, then time_schedule. Both were checked as
            // non-empty above for SCHEDULED orders.
            model.due_date = "$date_schedule $time_schedule"
        }

        showLoading(mainActivity as Activity)
        createOrderDisposable =
            ApiService.create()
                .createOrder(model)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({
                    if (it.message.equals("success", true)) {
                        // Analytics fire only for remote orders, with is_remote given as either
                        // "1" or "true". The value is always zero, once as a number and once as a
                        // string.
                        if (model.is_remote == "1" || model.is_remote == "true") {
                            activity?.let { it1 ->
                                logSelectContent(
                                    it1,
                                    "SAR",
                                    model.subject_id,
                                    model.payment_method,
                                    model.type,
                                    0.0
                                )
                            }
                            activity?.let { it1 ->
                                Log_SelectContent(
                                    it1,
                                    "SAR",
                                    model.subject_id,
                                    model.payment_method,
                                    model.type,
                                    "0.0"
                                )
                            }
                        }
                        // Reset the order form to its defaults
                        model.payment_method = "cash"
                        // The form is reset to its defaults whether or not the order was canceled:
                        // NOW type, cash, attending in person, no subject, no notes.
                        model.subject_id = null
                        requireView().findViewById<TextView>(R.id.subject_choose).text = ""
                        model.customer_notes = ""
                        model.payment_method_id = ""
                        model.payment_brand = null
                        requireView().findViewById<TextView>(R.id.time_text).text = resources.getString(R.string.time)
                        requireView().findViewById<TextView>(R.id.date_text).text = resources.getString(R.string.date)
                        model.type = "NOW"
                        requireView().findViewById<RadioButton>(R.id.schedule).isChecked = false
                        model.due_date = ""
                        // clearChoose marks all three options as unselected. choose1 is then
                        // highlighted as the default.
                        clearChoose()
                        model.gender = ""
                        requireView().findViewById<RelativeLayout>(R.id.choose1).background =
                            resources.getDrawable(R.drawable.background_with_black)
                        requireView().findViewById<TextView>(R.id.choose1_text)
                            .setTextColor(resources.getColor(android.R.color.white))
                        model.payment_method = "cash"
                        model.payment_method_id = ""
                        requireView().findViewById<RadioButton>(R.id.credit).isChecked = false
                        model.is_remote = "0"
                        requireView().findViewById<RelativeLayout>(R.id.CashGone).visibility =
                            View.VISIBLE
                        requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked =
                            true
                        requireView().findViewById<RadioButton>(R.id.remoteVideo).isChecked = false
                        requireView().findViewById<LinearLayout>(R.id.card_logo).visibility = View.GONE
                        requireView().findViewById<RadioButton>(R.id.cash).isChecked = true
                        initBottomSheet()
                        requireView().findViewById<EditText>(R.id.notes).setText("")
                        // sheetBehavior lives in the companion object, so it is shared across
                        // instances and may be null.
                        sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                        // The server can answer "success" yet return the order as CANCELED when no
                        // teacher is available. In that case the user sees a dialog and no room is
                        // created.
                        if (it.data?.order?.type == "CANCELED") {
                            SimpleDialog(
                                mainActivity,
                                requireView().findViewById<ImageView>(R.id.menu),
                                resources.getString(R.string.sorry2),
                                resources.getString(R.string.no_teachers_available)
                            )
                        } else {
                            createRoom(it.data?.order?.order_id)
                            hasOrder()
                        }
                    } else if (it.errors?.global != null && it.errors?.global == "you_cannot_request_a_lesson_unless_you_pay_your_debt") {
                        showToast(
                            mainActivity,
                            resources.getString(R.string.you_cannot_request_a_lesson_unless_you_pay_your_debt)
                        )
                    } else if (!it.errors?.global.isNullOrEmpty()
                        && !it.errors?.global.equals("validation_error", false)
                    ) {
                        // Any other non-empty global error is shown to the user as the server sent
                        // it.
                        showToast(mainActivity, it.errors?.global ?: "")
                    } else if (it.errors?.global.equals("validation_error", false)) {
                        // For validation_error, only the due_date message is shown. It appears as
                        // a warning.
                        if (!it.errors?.due_date.isNullOrEmpty()) {
                            showToast(
                                mainActivity,
                                it.errors?.due_date ?: "",
                                ToastableType.Warning
                            )
                        }
                    } else if (it.errors?.global == "token_invalid") {
                        // An invalid token wipes the local user state and the stored Token and
                        // User. finishAffinity runs before AccountActivity starts, so Back cannot
                        // return to this screen.
                        DatabaseHelper.getHelper(mainActivity as Context)
                            .deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        showToast(
                            mainActivity,
                            resources.getString(R.string.token_not_provided)
                        )
                        mainActivity.finishAffinity()
                        mainActivity.startActivity(Intent(mainActivity, AccountActivity::class.java))
                        mainActivity.animateStart()
                    } else {
                        showToast(mainActivity, resources.getString(R.string.someError))
                    }
                    // Both callbacks dispose the subscription and dismiss the loading shown before
                    // the request. Any new branch must reach these lines too, or the loading stays
                    // on screen.
                    createOrderDisposable?.dispose()
                    mainActivity.dissmisLoading()
                }, {
                    Log.e("Throwable", it.toString())
                    createOrderDisposable?.dispose()
                    mainActivity.dissmisLoading()
                })
    }

    fun applyIfLocationEnabled() {
        showSelectLocationDialog()
    }

}
