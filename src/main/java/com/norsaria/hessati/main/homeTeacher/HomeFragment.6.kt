package com.norsaria.hessati.main.homeTeacher

import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.RatingOptionsResult
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner2
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class HomeFragment : Fragment() {

    /**
     * Shared by every instance of this fragment. initPaid reads myCurrentOrder, so it must be set
     * before that call.
     */
    companion object {
        var mMap: GoogleMap? = null
        private var myCurrentOrder: HasOrderResult.Data.Order? = null
    }

    var paid_section_new: RelativeLayout? = null
    var activity: HomeActivity? = null

    @SuppressLint("SetTextI18n")
    private fun initPaid() {
        // Clear the map drawings before showing the payment section over it.
        mMap?.clear()
        paid_section_new?.visibility = View.VISIBLE

        view!!.findViewById<TextView>(R.id.payment_date).text = myCurrentOrder?.date
        view!!.findViewById<TextView>(R.id.hour_of_lesson).text = myCurrentOrder?.time_spent_serving
        var payment_method: String? = ""

        // Any other value, including null, is shown as cash.
        if (myCurrentOrder?.payment_method == "credit_card") {
            payment_method = resources.getString(R.string.credit)
        } else {
            payment_method = resources.getString(R.string.cash)
        }
        view!!.findViewById<TextView>(R.id.payment_method).text = payment_method
        view!!.findViewById<TextView>(R.id.cost_per_hour).text = myCurrentOrder?.payment_amount
        view!!.findViewById<TextView>(R.id.payment_amount).text = myCurrentOrder?.payment_amount_due

        // With app_percentage 15, this renders as the app_percent label followed by "(15%)".
        view!!.findViewById<TextView>(R.id.app_percent_text).text =
            resources.getString(R.string.app_percent) + "(" + myCurrentOrder?.app_percentage + "%)"
        view!!.findViewById<TextView>(R.id.app_percent).text = myCurrentOrder?.service_fee

        view!!.findViewById<TextView>(R.id.vat_text).text =
            resources.getString(R.string.vat) + "(" + myCurrentOrder?.vat + "%)"
        view!!.findViewById<TextView>(R.id.vat_amount).text = myCurrentOrder?.vat_amount

        view!!.findViewById<TextView>(R.id.order_id).text = myCurrentOrder?.order_id

        // Prefill the collected amount with the amount due so the teacher can confirm it
        // unchanged.
        view!!.findViewById<EditText>(R.id.payment_amount_take).setText(myCurrentOrder?.payment_amount_due)

        view!!.findViewById<RelativeLayout>(R.id.rating_spinner_section)
            .setOnClickListener { view!!.findViewById<Spinner>(R.id.rating_spinner).performClick() }
        val rating_types_spinner = NorsariaSpinner2(
            view!!.findViewById<Spinner>(R.id.rating_spinner),
            activity?.getDefaultSpinnerAdapter(
                resources.getString(R.string.choose_rating_type),
                ratingOptions?.map { it?.option }?.toMutableList() ?: mutableListOf()
            ),
            object : NorsariaSpinner2.Callback {
                override fun onItemSelected(selectedItemPosition: Int?) {
                    // A null position falls back to the first option. This requires ratingOptions
                    // to be loaded before any selection.
                    rating_option_id = ratingOptions!!.get(selectedItemPosition ?: 0)?.rating_option_id
                }
            },
            resources.getColor(R.color.colorHint)
        )

        view!!.findViewById<RatingBar>(R.id.bill_rating_bar).onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                if (rating == 0f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = ""
                } else if (rating == 1f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = resources.getText(R.string.very_bad)
                } else if (rating == 2f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = resources.getText(R.string.bad)
                } else if (rating == 3f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = resources.getText(R.string.good)
                } else if (rating == 4f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = resources.getText(R.string.very_good)
                } else if (rating == 5f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = resources.getText(R.string.excellent)
                }
            }
        view!!.findViewById<Button>(R.id.confirm).setOnClickListener {
            // The amount must be non-empty after trimming and not below zero. Zero is accepted.
            if (view!!.findViewById<EditText>(R.id.payment_amount_take).text.toString().trim().length != 0 && !(view!!.findViewById<EditText>(R.id.payment_amount_take).text.toString().trim().toDouble() < 0)) {
                // A star rating and a rating option must be given together. With neither, the
                // rating step is skipped and only the payment is sent.
                if (view!!.findViewById<RatingBar>(R.id.bill_rating_bar).rating > 0 && rating_option_id.isNullOrEmpty()) {
                    activity?.showToast(resources.getString(R.string.you_should_choose_rating_option))
                } else if (view!!.findViewById<RatingBar>(R.id.bill_rating_bar).rating == 0.0f && !rating_option_id.isNullOrEmpty()) {

                    activity?.showToast(resources.getString(R.string.you_should_put_rating))
                } else if (!rating_option_id.isNullOrEmpty()) {
                    ratingCustomer()
                } else {
                    paidMoney()
                }
            } else {

                activity?.showToast(resources.getString(R.string.you_should_put_number))

            }

        }

    }

    private var ratingOptions: List<RatingOptionsResult.Data.RatingOption?>? = null
    var rating_option_id: String? = null
    /**
     * Sends the star value as Float text, so 4 stars goes out as "4.0".
     */
    private fun ratingCustomer() {
        var ratingDisposable: Disposable? = null
        activity.showLoading()
        ratingDisposable = ApiService.Factory.create()
            .addRating(myCurrentOrder?.order_id, view!!.findViewById<RatingBar>(R.id.bill_rating_bar).rating.toString(), rating_option_id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({ result ->
                view!!.findViewById<RatingBar>(R.id.bill_rating_bar).rating = 0f
                // Both the message and the result code are compared ignoring case.
                if (result.message.equals("success",true)) {

                    if (result.data?.result.equals("thank_you_for_rating",true)) {
                        // Clear the option so that a later confirm cannot resend the rating before
                        // paying.
                        rating_option_id = null
                        paidMoney()
                    } else {
                        activity?.showToast(result.message ?: "", type = ToastableType.Warning)
                    }
                } else {
                    // On failure, reload the order state and hide the payment section. The rating
                    // bar has already been reset above.
                    hasOrder()
                    paid_section_new?.visibility = View.GONE

                    activity.dissmisLoading()
                    activity!!.showToast(activity!!.resources.getString(R.string.someError))
                }
                ratingDisposable?.dispose()
            }, {
                view!!.findViewById<RatingBar>(R.id.bill_rating_bar).rating = 0f
                hasOrder()
                activity.dissmisLoading()

                paid_section_new?.visibility = View.GONE
                ratingDisposable?.dispose()
                Log.e("Throwable", it.toString())
            })


    }

}
