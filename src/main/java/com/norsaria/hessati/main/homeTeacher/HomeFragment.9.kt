package com.norsaria.hessati.main.homeTeacher

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.RatingOptionsResult
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.arabicToDecimal
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.logout
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref

class HomeFragment : Fragment() {

    private var activity: HomeActivity? = null

    lateinit var sheetBehavior: BottomSheetBehavior<View>
    private var ratingOptions: MutableList<RatingOptionsResult.Data.RatingOption?>? = null
    var rating_option_id: String? = null
    var new_order_new: RelativeLayout? = null
    private fun showRatingDialog(orderReview: HasOrderResult.Data.Order?) {
        val mBuilder =
            AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
        val mInflater = layoutInflater
        val mDialog = mInflater.inflate(R.layout.dialog_bill_rating, null)
        mBuilder.setView(mDialog)
        val dialog = mBuilder.create()
        dialog.setCancelable(true)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        (mDialog.findViewById(R.id.payment_date) as TextView).text = orderReview?.date
        (mDialog.findViewById(R.id.hour_of_lesson) as TextView).text =
            orderReview?.time_spent_serving
        (mDialog.findViewById(R.id.payment_method) as TextView).text =
            if (orderReview?.payment_method.equals("credit_card")) resources.getString(R.string.credit) else resources.getString(
                R.string.cash
            )
        (mDialog.findViewById(R.id.cost_per_hour) as TextView).text =
            orderReview?.payment_amount
        (mDialog.findViewById(R.id.payment_amount) as TextView).text =
            orderReview?.payment_amount_due
        (mDialog.findViewById(R.id.app_percent_text) as TextView).text =
            resources.getString(R.string.app_percent) + "(" + orderReview?.app_percentage + "%)"
        (mDialog.findViewById(R.id.app_percent) as TextView).text = orderReview?.service_fee
        (mDialog.findViewById(R.id.vat_text) as TextView).text =
            resources.getString(R.string.vat) + "(" + orderReview?.vat + "%)"
        (mDialog.findViewById(R.id.vat_amount) as TextView).text =
            orderReview?.vat_amount
        (mDialog.findViewById(R.id.order_id) as TextView).text =
            orderReview?.order_id

        mDialog.findViewById<RelativeLayout>(R.id.close).setOnClickListener(
            ShowRatingDialog1(mDialog)
        )

        val rating_type = mDialog.findViewById(R.id.rating_spinner) as Spinner
        NorsariaSpinner(rating_type, activity?.let { homeActivity ->
            getDefaultSpinnerAdapter(
                homeActivity,
                resources.getString(R.string.choose_rating_type),
                ratingOptions?.map { it?.option }?.toMutableList() ?: arrayListOf()
            )
        }, object : NorsariaSpinner.Callback {
            override fun onItemSelected(position: Int) {
                rating_option_id = ratingOptions?.get(position)?.rating_option_id

            }

        }, resources.getColor(R.color.colorHint)
        )

        val typeOfRating = mDialog.findViewById(R.id.typeOfRating) as TextView
        val ratingBar_mRatingBar =
            mDialog.findViewById(R.id.ratingBar_mRatingBar) as RatingBar
        ratingBar_mRatingBar.onRatingBarChangeListener =
            object : RatingBar.OnRatingBarChangeListener {
                override fun onRatingChanged(ratingBar: RatingBar, v: Float, b: Boolean) {
                    if (v == 0f) {
                        typeOfRating.text = ""
                    } else if (v == 1f) {
                        typeOfRating.text = resources.getText(R.string.very_bad)
                    } else if (v == 2f) {
                        typeOfRating.setText(resources.getText(R.string.bad))
                    } else if (v == 3f) {
                        typeOfRating.text = resources.getText(R.string.good)
                    } else if (v == 4f) {
                        typeOfRating.setText(resources.getText(R.string.very_good))
                    } else if (v == 5f) {
                        typeOfRating.text = resources.getText(R.string.excellent)
                    }
                }
            }

        mDialog.findViewById<Button>(R.id.submit).setOnClickListener(
            ShowRatingDialog5(
                this,
                ratingBar_mRatingBar,
                orderReview,
                dialog
            )
        )


        dialog.setOnShowListener {
            val mainContainer = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)

            revealShow(mainContainer, mDialog, true, null)
        }
        dialog.setOnKeyListener { dialog1: DialogInterface, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                val mainContainer = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                revealShow(mainContainer, mDialog, false, dialog)
                dialog.dismiss()
                return@setOnKeyListener true
            } else
                return@setOnKeyListener false
        }


        try {
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
        }
    }

    fun createOffer(order_id: String?, bid: String?, service_provider_notes: String?, all_price: String?) {


        activity.showLoading()
        hideKeyboard(this.activity)

        val mDisposable = Ref.ObjectRef<Disposable?>()
        mDisposable.element = ApiService.Factory.create()
            .createOffer(
                order_id,
                bid,
                service_provider_notes,
                all_price
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                {
                    if (it.message != null && it.message == "success" && it.data?.result.equals(
                            "offer_has_been_successfully_sent",
                            false
                        )
                    ) {
                        sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                        new_order_new?.visibility = View.GONE
                        showSuccess()
                        hasOrder()
                    } else {
                        hasOrder()

                        if (it.errors?.global != null && it.errors?.global == "token_invalid") {
                            activity.showToast(
                                resources.getString(R.string.token_invalid),
                                ToastableType.Warning
                            )
                            stopLocationService()
                            logout(activity)

                        } else if (it.errors.global != null && it.errors.global == "this_subject_is_not_included_in_your_subjects_list") {
                            activity.showToast(
                                resources.getString(R.string.this_subject_is_not_included_in_your_subjects_list),
                                ToastableType.Warning
                            )
                        } else if (it.errors.bid != null && it.errors.bid == "this_bid_is_less_than_the_minimum_allowed_bit") {
                            activity.showToast(
                                resources.getString(R.string.this_bid_is_less_than_the_minimum_allowed_bit)
                            )
                        } else if (it.errors.global != null && it.errors.global == "offers_can_no_longer_be_made") {
                            activity.showToast(
                                resources.getString(R.string.this_bid_is_less_than_the_minimum_allowed_bit)
                            )
                        } else {
                            activity.showToast(
                                resources.getString(R.string.someError)
                            )
                        }
                    }

                    mDisposable.element?.dispose()
                    dissmisLoading(activity)
                },
                CreateOffer2(this, mDisposable)
            )

    }

    private fun refuseOrder(order_id: String?) {


        activity.showLoading()
        hideKeyboard(this.activity)

        val mDisposable = Ref.ObjectRef<Disposable?>()
        mDisposable.element = ApiService.Factory.create()
            .refuseOrder(
                order_id
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                RefuseOrder1(this, mDisposable),


                RefuseOrder2(this, mDisposable)
            )

    }


    val timerHandler = Handler()

    // Shows the time elapsed since the lesson started as "00:mm:ss" and schedules the next tick.
    private fun initTimer() {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val myCurrentOrderStartTime =
            simpleDateFormat.parse(myCurrentOrder?.start_lesson_timestamp)
        if (myCurrentOrder != null && myCurrentOrder?.order_id != null) {
            var diff = Date().time - myCurrentOrderStartTime.time
            if (diff < 0) {
                diff = 0
            }
            var elapsedMinutes = (diff / 60000.toDouble()).toString()
            var sec = "0"
            if (elapsedMinutes.contains(".")) {
                sec = elapsedMinutes.split(".")[1]
                elapsedMinutes = elapsedMinutes.split(".")[0]
                if (sec.isNotEmpty()) {
                    sec = (("0." + sec).toDouble() * 60).toInt().toString()
                }
            }
            if (sec.length > 3) {
                sec = sec.substring(0, 3)
            }
            if (diff < 60000) {
                elapsedMinutes = "0"
            }
            val time = requireView().findViewById<TextView>(R.id.time)
            time?.text = arabicToDecimal("00:" + String.format(
                "%02d",
                elapsedMinutes.toInt()
            ) + ":" + String.format("%02d", sec.toInt()))

            timerHandler.postDelayed(InitTimer1(this, myCurrentOrderStartTime), 1000)
        }
    }

    companion object {
        private var myCurrentOrder: HasOrderResult.Data.Order? = null

    }
}
