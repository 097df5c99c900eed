package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.PaymentMethodsResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.loadImage2
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MainFragment : Fragment() {

    private var myCard: PaymentMethodsResult.Data.PaymentMethod? = null
    private var cards: List<PaymentMethodsResult.Data.PaymentMethod?>? = null

    private lateinit var model: NewOrderModel
    private lateinit var mainActivity: MainActivity

    private var duration: Int? = null

    /**
     * Loads the user's saved payment methods and shows the default card.
     * With [card] set, the order switches to card payment, or falls back to cash when no card exists.
     */
    fun getPaymentData(card: Boolean) {
        // Declared before subscribing so both callbacks can dispose the subscription after the
        // single response.
        var disposable: Disposable? = null
        mainActivity.showLoading()
        mainActivity.hideKeyboard()
        disposable = ApiService.create()
            .getPaymentMethods()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message != null && result.message.equals("success")) {
                    // Missing data or a missing list counts as zero cards and goes to the cash
                    // branch.
                    val size = result.data?.payment_methods?.size ?: 0
                    if (size > 0) {
                        cards = result.data?.payment_methods
                        // Only a method flagged as default is picked, so a non-empty list with no
                        // default still leaves myCard null and takes the cash fallback below when
                        // card is true.
                        myCard = cards?.firstOrNull { it?.is_default == "1" }

                        requireView().findViewById<ImageView>(R.id.card_image).loadImage2(myCard?.brand_logo)
                        requireView().findViewById<TextView>(R.id.card_name).text = myCard?.payment_brand
                        requireView().findViewById<TextView>(R.id.card_number_text).text = "**** **** **** ${myCard?.last_4_digits}"
                        requireView().findViewById<TextView>(R.id.card_date).text = "${myCard?.expiry_month}/${myCard?.expiry_year}"
                        model.payment_brand = myCard?.supports_recurring
                    } else {
                        myCard = null
                        requireView().findViewById<RadioButton>(R.id.credit).isChecked = false
                        requireView().findViewById<LinearLayout>(R.id.card_logo).visibility = View.GONE
                        model.payment_method = "cash"
                        requireView().findViewById<RadioButton>(R.id.cash).isChecked = true
                    }
                    // Covers both an empty list and a list without a default card, switching the
                    // radio buttons back to cash.
                    if (myCard == null && card) {
                        requireView().findViewById<RadioButton>(R.id.cash).isChecked = true
                        requireView().findViewById<RadioButton>(R.id.credit).isChecked = false

                        customerPaid("1")
                    } else if (card) {
                        requireView().findViewById<LinearLayout>(R.id.card_logo).visibility = View.VISIBLE
                        model.payment_method = "credit_card"
                        model.payment_method_id = myCard?.payment_method_id
                        model.payment_brand = myCard?.supports_recurring
                        requireView().findViewById<RadioButton>(R.id.cash).isChecked = false
                        requireView().findViewById<RadioButton>(R.id.credit).isChecked = true
                    }

                } else if (result.errors?.global == "token_invalid") {
                    // Stored user state and the saved token are removed together, so no stale
                    // credentials stay behind.
                    DatabaseHelper.getHelper(mainActivity).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    mainActivity.showToast(resources.getString(R.string.token_not_provided))
                    // The whole task is cleared before the account screen opens, so Back cannot
                    // return to a screen whose token was just wiped.
                    mainActivity.finishAffinity()
                    mainActivity.startActivity(Intent(mainActivity, AccountActivity::class.java))
                    mainActivity.animateStart()
                }
                disposable?.dispose()
                mainActivity.dissmisLoading()
            }) { error ->
                disposable?.dispose()
                // The loading indicator is dismissed on failure too; otherwise it would stay on
                // screen.
                mainActivity.dissmisLoading()
                Log.e("Throwable", error.toString())
            }
    }



    override fun onStop() {
        // Cleared on every stop, so it has to be set again after the fragment comes back.
        duration = null
        super.onStop()
    }

    companion object {
    }
}
