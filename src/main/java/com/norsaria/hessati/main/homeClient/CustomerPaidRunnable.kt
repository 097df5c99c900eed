package com.norsaria.hessati.main.homeClient

import android.content.ComponentName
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
import com.norsaria.hessati.utils.showToast
import kotlin.math.abs

class CustomerPaidRunnable(private val activity: MainActivity,
                           private val paymentAmountDue: String) : Runnable {

    override fun run() {

        var s = activity.resources.getString(R.string.cutMsg) + " : " + paymentAmountDue + " SAR " + activity.resources.getString(R.string.overby)
        Constants.Config.PAYMENT_BRANDS = setOf("VISA", "MASTER", "MADA", "STC_PAY")
        showCreditPayment(activity, s
            , {
                // An empty string means no brand is picked yet; the adapter callback fills it, and
                // Done refuses to continue while it is empty.
                var brand = ""
                val builder = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                val inflater = activity.layoutInflater
                val dialogLayout = inflater.inflate(R.layout.dialog_payment_method, null)
                builder.setView(dialogLayout)
                val dialog = builder.create()
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Not cancelable, so the back key reaches the key listener below, which plays the
                // closing reveal instead of an instant dismiss.
                dialog.setCancelable(false)
                val recyclerView = dialogLayout.findViewById(R.id.recyclerPaymentBrands) as RecyclerView
                recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                recyclerView.itemAnimator = DefaultItemAnimator()
                val adapter = PaymentBrandsAdapter(activity.data2, activity) { itl ->
                    brand = itl
                }
                recyclerView.adapter = adapter

                dialogLayout.findViewById<ImageView>(R.id.imageView11).setOnClickListener {
                    revealShow(activity.findViewById<RadioButton>(R.id.credit), dialogLayout, false, dialog)
                    // Clears the selection flags so the shared list starts unchecked the next time
                    // it is shown.
                    activity.data2?.forEach { it?.checked = false }
                }
                dialogLayout.findViewById<Button>(R.id.done).setOnClickListener {
                    if (brand == "") {
                        activity.showToast(activity.resources.getString(R.string.add_card))
                    } else {
                        activity.data2?.forEach { it?.checked = false }
                        Constants.Config.PAYMENT_BRANDS = setOf(brand)
                        // The amount is sent unsigned. For example, "-150.5" becomes "150.5" and
                        // "200" becomes "200.0". Text that is not a number throws here.
                        CreditUtil.requestCheckoutId(activity, abs(java.lang.Double.valueOf(paymentAmountDue)).toString(), false, "VISA",
                            onSuccess = { checkoutId ->
                                dissmisLoading(activity)
                                if (checkoutId.isNullOrEmpty()) {
                                    activity.showToast(activity.resources.getString(R.string.noInternet))
                                } else {
                                    val callbackScheme = activity.getString(R.string.main_ui_callback_scheme)
                                    val checkoutSettings = CreditUtil.createCheckoutSettings(activity, checkoutId, callbackScheme)
                                    val componentName = ComponentName(activity.packageName, CheckoutBroadcastReceiver::class.java.name)
                                    val checkoutIntent = checkoutSettings.createCheckoutActivityIntent(activity, componentName)
                                    // The checkout result returns to the activity under request
                                    // code 242.
                                    activity.startActivityForResult(checkoutIntent, 242)
                                }
                                dissmisLoading(activity)
                            }, onError = {
                                dissmisLoading(activity)
                                activity.showToast(activity.resources.getString(R.string.someError))
                            })
                    }
                }

                // Runs the opening reveal from the credit radio button once the dialog is on
                // screen.
                dialog.setOnShowListener {
                    revealShow(activity.findViewById<RadioButton>(R.id.credit), dialogLayout, true, null)
                }
                dialog.setOnKeyListener { _, keyCode, _ ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        revealShow(activity.findViewById<RadioButton>(R.id.credit), dialogLayout, false, dialog)
                        // Returning true consumes back, so the default dismissal does not also
                        // run.
                        return@setOnKeyListener true
                    }
                    false

                }
                dialog.show()
            }, {
            })
    }
}
