package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.util.Log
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
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.RatingOptionsResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class MainFragment : Fragment() {
    private lateinit var mainActivity: MainActivity
    private var ratingOptions: List<RatingOptionsResult.Data.RatingOption>? = null

    private fun getRatingOption(order: HasOrderResult.Data.Order) {
        mainActivity.showLoading()
        // Declared before the chain so both callbacks can dispose the subscription after the first
        // result.
        var disposable: Disposable? = null
        disposable = ApiService.create().getRatingOptions()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(Consumer<RatingOptionsResult> {
                // The "success" check ignores case.
                if (it.message.equals("success", true)) {
                    // A missing options list becomes an empty list, so the spinner still gets an
                    // adapter.
                    ratingOptions = it.data?.rating_options ?: arrayListOf()
                    showRatingDialog(order)
                } else {
                    // A token error clears the stored user state, token and user, closes every
                    // activity in the task, and opens AccountActivity.
                    when(it.errors?.global){
                        "token_invalid" -> {
                            DatabaseHelper.getHelper(getMainActivity()).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            getMainActivity().showToast(resources.getString(R.string.token_not_provided))
                            getMainActivity().finishAffinity()
                            getMainActivity().startActivity(Intent(getMainActivity(), AccountActivity::class.java))
                            getMainActivity().animateStart()
                        }
                        else -> {
                            getMainActivity().showToast(getMainActivity().resources.getString(R.string.someError))
                            // Any other error shows a toast and calls hasOrder() instead of
                            // opening the dialog.
                            hasOrder()
                        }
                    }

                }
                dissmisLoading(getMainActivity())
                disposable?.dispose()
            }, Consumer {
                // A network or parse failure also calls hasOrder() and hides the loading
                // indicator.
                hasOrder()
                dissmisLoading(getMainActivity())
                disposable?.dispose()
                Log.e("Throwable", it.toString())
            })
    }

    /**
     * Null until the user picks an option in the rating spinner.
     */
    var rating_option_id: String? = null
    private fun showRatingDialog(orderReview: HasOrderResult.Data.Order?) {
        val layoutInflater = this.layoutInflater
        val builder = AlertDialog.Builder(mainActivity, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_bill_rating, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialogView.findViewById<TextView>(R.id.payment_date).text = orderReview?.date
        dialogView.findViewById<TextView>(R.id.hour_of_lesson).text = orderReview?.time_spent_serving
        // Any value other than "credit_card", including null, is shown as cash.
        dialogView.findViewById<TextView>(R.id.payment_method).text = if (orderReview?.payment_method == "credit_card") resources.getString(R.string.credit) else resources.getString(R.string.cash)
        dialogView.findViewById<TextView>(R.id.cost_per_hour).text = orderReview?.cost_per_hour
        dialogView.findViewById<TextView>(R.id.order_id).text = orderReview?.order_id
        dialogView.findViewById<TextView>(R.id.payment_amount).text = orderReview?.payment_amount_due
        // The app-percent and VAT rows are always hidden in this dialog.
        dialogView.findViewById<RelativeLayout>(R.id.app_percent_section).visibility = View.GONE
        dialogView.findViewById<RelativeLayout>(R.id.vat_section).visibility = View.GONE

        val close = dialogView.findViewById<RelativeLayout>(R.id.close_dialog)
        close.setOnClickListener(RatingDialogClickListener(dialogView))


        /***************spinner ************/
        val spinner = dialogView.findViewById<Spinner>(R.id.rating_spinner)
        // Labels are built from ratingOptions in the same order, so a spinner position indexes
        // that list directly.
        val defaultSpinnerAdapter = mainActivity.getDefaultSpinnerAdapter(resources.getString(R.string.choose_rating_type),
            ratingOptions?.map { it?.option }?.toMutableList() ?: arrayListOf())
        NorsariaSpinner(spinner, defaultSpinnerAdapter,
            object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    // ratingOptions is set in getRatingOption before this dialog is built.
                    rating_option_id = ratingOptions!![position]?.rating_option_id
                }
            }, resources.getColor(R.color.colorHint))

        var type_of_rating = dialogView.findViewById<TextView>(R.id.type_of_rating)

        val ratingBar = dialogView.findViewById<RatingBar>(R.id.ratingBar)
        ratingBar.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(ratingBars: RatingBar, rating: Float, fromUser: Boolean) {
                // Ratings are matched as exact whole-star floats, so any other value leaves the
                // label unchanged.
                when(rating){
                    0f -> type_of_rating.text = ""
                    1f -> type_of_rating.text = resources.getText(R.string.very_bad)
                    2f -> type_of_rating.text = resources.getText(R.string.bad)
                    3f -> type_of_rating.text = resources.getText(R.string.good)
                    4f -> type_of_rating.text = resources.getText(R.string.very_good)
                    5f -> type_of_rating.text = resources.getText(R.string.excellent)
                }
            }
          }

        val submit = dialogView.findViewById<Button>(R.id.submit)
        submit.setOnClickListener(RatingSubmitClickListener(this, ratingBar, orderReview, alertDialog))

        // requireView() throws if the fragment's view is gone when the dialog appears.
        alertDialog?.setOnShowListener {
            val coordinator =  requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            coordinator.revealShow(dialogView, true, null)
        }
        // Back runs the closing reveal, then dismisses the dialog, and returning true consumes the
        // key.
        alertDialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                val coordinator =  requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                coordinator.revealShow(dialogView, false, alertDialog)
                alertDialog.dismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        // If the window token is no longer valid, show() throws and the dialog is simply not
        // shown.
        try {
            alertDialog.show()
        } catch (e: WindowManager.BadTokenException) {
        }

    }



}
