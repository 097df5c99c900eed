/*
 * Chooses one of three card-payment flows when run, based on which constructor built it: a
 * non-null activity means the debt flow, a non-null brand means the fragment flow with a known
 * brand, and otherwise the fragment flow that goes through CustomerPaidDialogShower. Each flow
 * first calls showCreditPayment with a message holding the amount in SAR, and the real work
 * happens in its confirm lambda. Those lambdas request a checkout id through CreditUtil with the
 * absolute amount, build a checkout intent aimed at CheckoutBroadcastReceiver and start it with
 * request code 242. The debt flow also rewrites the shared Constants.Config.PAYMENT_BRANDS, so
 * later readers see the last brand set.
 */
package com.norsaria.hessati.main.homeClient

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.CheckoutBroadcastReceiver
import com.norsaria.hessati.Constants
import com.norsaria.hessati.CreditUtil
import com.norsaria.hessati.R
import com.norsaria.hessati.main.paymentMethod.PaymentBrandsAdapter
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showCreditPayment
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import kotlin.math.abs

/**
 * Asks the user to confirm paying an amount by card, then opens the checkout. Three ways in:
 * from MainActivity for the debt, from MainFragment with a brand dialog for the lesson, and from
 * MainFragment with the brand already known.
 */
class CustomerPaidRunnable : Runnable {

    /**
     * Set only by the first constructor; run treats a non-null value as the signal for the debt
     * flow.
     */
    private var activity: MainActivity? = null
    /**
     * Assigned only by the fragment constructors; run reaches the fragment flows only when
     * activity is null, which means one of those constructors ran, so reading this lateinit there
     * does not fail.
     */
    lateinit var fragment: MainFragment
    lateinit var payment_amount_due: String
    /**
     * Brand passed to the checkout request, set only by the three-argument constructor; a non-null
     * value selects payWithBrand.
     */
    private var value: String? = null

    constructor(activity: MainActivity,
                paymentAmountDue: String) {
        this.activity = activity
        this.payment_amount_due = paymentAmountDue
    }

    constructor(fragment: MainFragment, payment_amount_due: String) {
        this.fragment = fragment
        this.payment_amount_due = payment_amount_due
    }

    constructor(
        fragment: MainFragment,
        paymentAmountDue: String,
        value: String
    ) {
        this.fragment = fragment
        this.payment_amount_due = paymentAmountDue
        this.value = value
    }

    override fun run() {
        // Copied to locals so the null checks smart-cast the mutable properties; activity is
        // tested first, so it wins over a brand.
        val debtActivity = activity
        val brand = value
        when {
            debtActivity != null -> payDebt(debtActivity, payment_amount_due)
            brand != null -> payWithBrand(fragment, payment_amount_due, brand)
            else -> payWithBrandDialog()
        }
    }

    private fun payDebt(activity: MainActivity, paymentAmountDue: String) {

        var s = activity.resources.getString(R.string.cutMsg) + " : " + paymentAmountDue + " SAR " + activity.resources.getString(R.string.overby)
        // Offers all four brands before the picker opens; the done button later narrows this
        // shared setting to the single picked brand.
        Constants.Config.PAYMENT_BRANDS = setOf("VISA", "MASTER", "MADA", "STC_PAY")
        showCreditPayment(activity, s
            , {
                // Stays empty until the adapter callback reports a pick, and the done button
                // refuses to continue while it is empty.
                var brand = ""
                val builder = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                val inflater = activity.layoutInflater
                val dialogLayout = inflater.inflate(R.layout.dialog_payment_method, null)
                builder.setView(dialogLayout)
                val dialog = builder.create()
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Not cancelable, so the back key is handled by the key listener below, which runs
                // the closing reveal.
                dialog.setCancelable(false)
                val recyclerView = dialogLayout.findViewById(R.id.recyclerPaymentBrands) as RecyclerView
                recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                recyclerView.itemAnimator = DefaultItemAnimator()
                val adapter = PaymentBrandsAdapter(activity.paymentBrandList, activity) { pickedBrand ->
                    brand = pickedBrand
                }
                recyclerView.adapter = adapter

                // The close icon runs the reveal with false and the dialog, then clears every
                // brand's checked flag so a reopened picker starts with nothing selected.
                dialogLayout.findViewById<ImageView>(R.id.imageView11).setOnClickListener {
                    revealShow(activity.findViewById<RadioButton>(R.id.credit), dialogLayout, false, dialog)
                    activity.paymentBrandList?.forEach { it?.isChecked = false }
                }
                dialogLayout.findViewById<Button>(R.id.done).setOnClickListener {
                    if (brand == "") {
                        activity.showToast(activity.resources.getString(R.string.add_card))
                    } else {
                        activity.paymentBrandList?.forEach { it?.isChecked = false }
                        Constants.Config.PAYMENT_BRANDS = setOf(brand)
                        // The amount is parsed and made positive, so "-150.5" is sent as "150.5";
                        // a string that is not a number throws NumberFormatException here.
                        CreditUtil.requestCheckoutId(activity, abs(java.lang.Double.valueOf(paymentAmountDue)).toString(), false, "VISA",
                            callbackSuccess = { checkoutId ->
                                dissmisLoading(activity)
                                if (checkoutId.isNullOrEmpty()) {
                                    // A null or empty checkout id is reported as no connection and
                                    // no checkout activity starts.
                                    activity.showToast(activity.resources.getString(R.string.noInternet))
                                } else {
                                    val callbackScheme = activity.getString(R.string.main_ui_callback_scheme)
                                    val checkoutSettings = CreditUtil.createCheckoutSettings(activity, checkoutId, callbackScheme)
                                    val componentName = ComponentName(activity.packageName, CheckoutBroadcastReceiver::class.java.name)
                                    val checkoutIntent = checkoutSettings.createCheckoutActivityIntent(activity, componentName)
                                    // Started from the activity with request code 242, so the
                                    // result comes back to the activity's own onActivityResult.
                                    activity.startActivityForResult(checkoutIntent, 242)
                                }
                                dissmisLoading(activity)
                            }, callbackError = {
                                dissmisLoading(activity)
                                activity.showToast(activity.resources.getString(R.string.someError))
                            })
                    }
                }

                // Once shown, the layout plays the opening reveal anchored on the credit radio
                // button, with no dialog passed.
                dialog.setOnShowListener {
                    revealShow(activity.findViewById<RadioButton>(R.id.credit), dialogLayout, true, null)
                }
                // Consumes only the back key, running the closing reveal; every other key returns
                // false and keeps its default handling.
                dialog.setOnKeyListener { _, keyCode, _ ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        revealShow(activity.findViewById<RadioButton>(R.id.credit), dialogLayout, false, dialog)
                        return@setOnKeyListener true
                    }
                    false

                }
                dialog.show()
            }, {
            })
    }

    /**
     * Same message as the other flows, but the confirm action is a CustomerPaidDialogShower
     * holding this runnable and the cancel action is CustomerPaidCancel.
     */
    private fun payWithBrandDialog() {
    showCreditPayment(  fragment.mainActivity,
        "${fragment.resources.getString(R.string.cutMsg)} : $payment_amount_due SAR ${fragment.resources.getString(R.string.overby)}",
        CustomerPaidDialogShower(this),
        CustomerPaidCancel
    )
    }

    /**
     * Shows the loading indicator before requesting the checkout id for the known brand; both
     * callbacks hide it before checking that the fragment is still added.
     */
    private fun payWithBrand(fragment: MainFragment, paymentAmountDue: String, value: String) {
        val msg = fragment.resources.getString(R.string.cutMsg) + " : " + paymentAmountDue +
                " SAR " + fragment.resources.getString(R.string.overby)
        showCreditPayment(fragment.mainActivity as Activity, msg, {
            showLoading(fragment.mainActivity as Activity)
            CreditUtil.requestCheckoutId(
                fragment.mainActivity as Activity,
                abs(paymentAmountDue.toDouble()).toString(),
                false,
                value,
                callbackSuccess = { checkoutId: String? ->
                    dissmisLoading(fragment.mainActivity as Activity)
                    // Nothing else happens once the fragment has left its activity.
                    if (!fragment.isAdded) return@requestCheckoutId
                    if (checkoutId == null || checkoutId.isEmpty()) {
                        // A null or empty id is shown as a no-connection toast instead of opening
                        // the checkout.
                        showToast(
                            fragment.mainActivity as Context,
                            fragment.resources.getString(R.string.noInternet)
                        )
                    } else {
                        val checkoutSettings = CreditUtil.createCheckoutSettings(
                            fragment.mainActivity as Context,
                            checkoutId,
                            fragment.getString(R.string.main_ui_callback_scheme)
                        )
                        val componentName = ComponentName(
                            fragment.mainActivity.packageName,
                            CheckoutBroadcastReceiver::class.java.name
                        )
                        val intent = checkoutSettings.createCheckoutActivityIntent(
                            fragment.mainActivity as Context,
                            componentName
                        )
                        // Started through the fragment with request code 242, so the fragment's
                        // onActivityResult receives the outcome.
                        fragment.startActivityForResult(intent, 242)
                    }
                },
                callbackError = { _: Throwable ->
                    dissmisLoading(fragment.mainActivity as Activity)
                    if (!fragment.isAdded) return@requestCheckoutId
                    showToast(
                        fragment.mainActivity as Context,
                        fragment.resources.getString(R.string.someError)
                    )
                }
            )
        }, {})
    }
}
