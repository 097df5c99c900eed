/*
 * Lists the user's saved payment methods and lets them add a card through the checkout SDK.
 * onCreate attaches the list adapter and starts two API loads that fill the shared data and
 * paymentBrands lists, and the add button opens a dialog for picking one brand from paymentBrands.
 * A pick requests a checkout ID and launches the checkout screen; its result, or a later callback
 * intent in onNewIntent, leads to a payment-status request using the stored resourcePath. A
 * confirmed status clears data and reloads it, while an invalid token on either load wipes the
 * stored session and opens AccountActivity.
 */
package com.norsaria.hessati.main.paymentMethod

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.norsaria.hessati.App
import com.norsaria.hessati.CheckoutBroadcastReceiver
import com.norsaria.hessati.Constants
import com.norsaria.hessati.CreditUtil
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.PaymentBrands
import com.norsaria.hessati.api.model.PaymentMethodsResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings
import com.oppwa.mobile.connect.exception.PaymentError
import com.oppwa.mobile.connect.provider.Transaction
import com.oppwa.mobile.connect.provider.TransactionType
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Both loads and all checkout callbacks run on the main thread, so the lists and resourcePath
 * below are only touched there.
 */
@Suppress("DEPRECATION")
class PaymentMethodActivity : AppCompatActivity() {
    /**
     * Held only so the load's own callbacks can dispose the subscription once it has answered or
     * failed.
     */
    var disposable: Disposable? = null
    var paymentBrandsDisposable: Disposable? = null
    /**
     * The list instance PaymentMethodAdapter renders; it is appended to or cleared in place and
     * then notified, never replaced, so the adapter keeps seeing it.
     */
    var data: MutableList<PaymentMethodsResult.Data.PaymentMethod>? = mutableListOf()
    /**
     * Filled once by getPaymentBrands and handed to every PaymentBrandsAdapter the add dialog
     * creates, so checked marks set in one dialog persist on these objects until cleared.
     */
    var paymentBrands: MutableList<PaymentBrands.Data.PaymentBrand>? = mutableListOf()
    private val STATE_RESOURCE_PATH = "STATE_RESOURCE_PATH"
    /**
     * Path of the checkout resource whose status is queried. It is set from the checkout result,
     * saved across recreation, and onNewIntent does nothing while it is null.
     */
    private var resourcePath: String? = null

    /**
     * Wraps the base context so resources resolve in the locale LocaleManager picks rather than
     * the device default.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    /**
     * Back always reports RESULT_OK with an empty intent, the same as the back icon in onCreate.
     */
    override fun onBackPressed() {
        val returnIntent = Intent()
        setResult(RESULT_OK, returnIntent)
        finish()

    }

    override fun onResume() {
        super.onResume()
        // The screen in front, where dialogs from pushes (e.g. an order canceled) are shown.
        App.currentDisplayedActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_method)
        App.currentDisplayedActivity = this

        findViewById<ImageView>(R.id.back).setOnClickListener {
            val returnIntent = Intent()
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }

        // Restores the path so a callback intent arriving after recreation can still be matched to
        // its payment in onNewIntent.
        if (savedInstanceState != null) {
            resourcePath = savedInstanceState.getString(STATE_RESOURCE_PATH)
        }

        findViewById<Button>(R.id.add_new).setOnClickListener {
            dialogPaymentBrands()
        }

        // The adapter must be attached before loadPaymentMethods can call notifyDataSetChanged on
        // it.
        initRecycler()
        loadPaymentMethods()
        getPaymentBrands()
    }

    /**
     * Builds and shows the add-card dialog. Any Throwable while building it is only logged as
     * JSON, so a failure leaves the screen as it was.
     */
    fun dialogPaymentBrands() {
        try {
            dissmisLoading(this)
            val dialogBuilder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
            val inflater = this.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_payment_method, null)
            dialogBuilder.setView(dialogView)
            val alertDialog = dialogBuilder.create()
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.setCancelable(false)
            // Captured by the adapter callback and the upload listener; it holds the last brand
            // the adapter reported and stays at its initial value until one is tapped.
            var selected = ""
            dialogView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerPaymentBrands)
                .apply {
                    layoutManager = LinearLayoutManager(
                        this@PaymentMethodActivity, LinearLayoutManager.VERTICAL, false
                    )
                    itemAnimator = DefaultItemAnimator()
                    adapter = PaymentBrandsAdapter(paymentBrands, this@PaymentMethodActivity) {
                        selected = it

                    }
                }

            // The close icon runs the same revealShow call with false and the dialog that the back
            // key and a successful checkout launch use.
            dialogView.findViewById<ImageView>(R.id.imageView11).setOnClickListener {
                revealShow(this.findViewById<Button>(R.id.add_new), dialogView, false, alertDialog)
                // The same paymentBrands list backs every new dialog adapter. Clearing checked
                // marks here keeps a previous pick from showing as selected next time.
                paymentBrands?.forEach { brand ->
                    brand?.isChecked = false
                }

            }

            dialogView.findViewById<Button>(R.id.upload).setOnClickListener {
                // Without a picked brand the upload only shows the add_card message and sends no
                // request.
                if (selected == "") {
                    showToast(
                        this,
                        resources.getString(R.string.add_card)
                    )
                } else {
                    paymentBrands?.forEach { brand ->
                        brand?.isChecked = false
                    }
                    showLoading(this@PaymentMethodActivity)
                    // The global brand set is narrowed to the single chosen brand before the
                    // checkout ID is requested.
                    Constants.Config.PAYMENT_BRANDS =
                        setOf("$selected")

                    // The first lambda gets the checkout ID, the second runs on request failure;
                    // both dismiss the loading indicator first.
                    CreditUtil.requestCheckoutId(
                        this,
                        "1",
                        true,
                        selected,
                        null,
                        null,
                        {
                            dissmisLoading(this@PaymentMethodActivity)

                            // A null or empty checkout ID is treated as a connectivity problem and
                            // no checkout screen is opened.
                            if (it == null || it.isEmpty()) {
                                showToast(
                                    this,
                                    resources.getString(R.string.noInternet)
                                )
                            } else {
                                // Set checkout ID
                                val checkoutSettings: CheckoutSettings =
                                    CreditUtil.createCheckoutSettings(
                                        this,
                                        it,
                                        getString(R.string.payment_ui_callback_scheme)
                                    )

                                // The component names CheckoutBroadcastReceiver in this package as
                                // the receiver for the checkout intent.
                                val intent = checkoutSettings.createCheckoutActivityIntent(
                                    this,
                                    ComponentName(
                                        packageName,
                                        CheckoutBroadcastReceiver::class.java.name
                                    )
                                )

                                // The outcome returns through onActivityResult, which branches on
                                // resultCode only and does not check this request code.
                                startActivityForResult(
                                    intent,
                                    242
                                )
                                revealShow(
                                    this.findViewById<Button>(R.id.add_new),
                                    dialogView,
                                    false,
                                    alertDialog
                                )
                            }

                        },
                        {
                            dissmisLoading(this@PaymentMethodActivity)
                            showToast(
                                this,
                                resources.getString(R.string.someError)
                            )
                        }

                    )
                }
            }

            // Plays the opening reveal once the dialog window is shown; no dialog is passed here.
            alertDialog.setOnShowListener {
                revealShow(this.findViewById<Button>(R.id.add_new), dialogView, true, null);
            }

            // Returning true consumes the back key so it only runs the closing reveal; the dialog
            // is also non-cancelable, so nothing else closes it. Other keys return false and pass
            // through.
            alertDialog.setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    revealShow(this.findViewById<Button>(R.id.add_new), dialogView, false, alertDialog);
                    return@setOnKeyListener true
                }
                false
            }

            alertDialog.show()
        } catch (ex: Throwable) {
            Log.i("Hessati : ", Gson().toJson(ex))
        }

    }

    private fun initRecycler() {
        // data is passed by reference, so loadPaymentMethods only needs to fill it and call
        // notifyDataSetChanged.
        val adapter = PaymentMethodAdapter(data, this)
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(
                this@PaymentMethodActivity, LinearLayoutManager.VERTICAL, false
            )
            itemAnimator = DefaultItemAnimator()
            this.adapter = adapter
        }
    }

    /**
     * Called from onCreate and after each confirmed payment; callers clear data first, because a
     * successful answer is appended with addAll.
     */
    private fun loadPaymentMethods() {
        showLoading(this)
        hideKeyboard(this)
        val service: ApiService = ApiService.Factory.create()
        // The request runs on the io scheduler and its callbacks are posted to the main thread, so
        // disposable is already assigned when they dispose it.
        disposable = service.getPaymentMethods()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result: PaymentMethodsResult ->

                if (result.message != null && result.message == "success") {
                    // A null list in a successful answer adds nothing, leaving data as it was.
                    data?.addAll(
                        result.data?.payment_methods ?: mutableListOf()
                    )
                    findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler).adapter?.notifyDataSetChanged()
                } else {
                    val errors = result.errors?.global
                    // An invalid token removes the stored user state and the Token and User
                    // entries, then closes every activity in this task and opens AccountActivity.
                    // Any other error shows a message and finishes only this screen.
                    if (errors == "token_invalid") {
                        DatabaseHelper.getHelper(this).deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        showToast(
                            this,
                            resources.getString(R.string.token_not_provided)
                        )
                        finishAffinity()
                        startActivity(Intent(this, AccountActivity::class.java))
                        animateStart(this)
                    } else {
                        showToast(
                            this,
                            resources.getString(R.string.someError)
                        )
                        finish()
                    }

                }

                // Runs after either branch, so the indicator is dismissed even when the screen is
                // finishing.
                disposable?.dispose()
                dissmisLoading(this)
            }, { throwable ->

                disposable?.dispose()
                dissmisLoading(this)
                Log.e("Throwable", throwable.toString())
                // A network or parsing failure closes the screen after logging, without a message.
                finish()
            })
    }

    /**
     * Mirrors loadPaymentMethods with the same error handling, but only appends to paymentBrands
     * and notifies no adapter; a dialog opened later reads the list as filled.
     */
    private fun getPaymentBrands() {
        showLoading(this)
        hideKeyboard(this)
        val service: ApiService = ApiService.Factory.create()
        paymentBrandsDisposable = service.paymentBrands()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result: PaymentBrands ->

                if (result.message != null && result.message == "success") {
                    paymentBrands?.addAll(
                        result.data?.payment_brands ?: mutableListOf()
                    )
                } else {
                    val errors = result.errors?.global
                    if (errors == "token_invalid") {
                        DatabaseHelper.getHelper(this).deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        showToast(
                            this,
                            resources.getString(R.string.token_not_provided)
                        )
                        finishAffinity()
                        startActivity(Intent(this, AccountActivity::class.java))
                        animateStart(this)
                    } else {
                        showToast(
                            this,
                            resources.getString(R.string.someError)
                        )
                        finish()
                    }

                }

                // Each load dismisses the indicator on its own when it ends, whichever of the two
                // answers first.
                paymentBrandsDisposable?.dispose()
                dissmisLoading(this)
            }, { throwable ->

                paymentBrandsDisposable?.dispose()
                dissmisLoading(this)
                Log.e("Throwable", throwable.toString())
                finish()
            })
    }

    /**
     * Handles a callback intent delivered to this running activity. setIntent is called first so
     * later reads of intent see this one, as in onActivityResult.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        resourcePath?.let { resourcePath ->
            if (CreditUtil.hasCallbackScheme(this, intent)) {
                showLoading(this@PaymentMethodActivity)
                CreditUtil.requestPaymentStatus(
                    this, resourcePath,
                    {
                        // A null status counts as a failed payment; a non-null one is taken as
                        // saved and triggers a fresh reload.
                        if (it == null) {
                            dissmisLoading(this@PaymentMethodActivity)
                            showToast(
                                this,
                                resources.getString(R.string.creditError)
                            )
                        } else {
                            showToast(
                                this,
                                resources.getString(R.string.save_successfully),
                                ToastableType.Success
                            )
                            // loadPaymentMethods appends with addAll, so the list is cleared
                            // first. Otherwise the saved methods would appear twice after
                            // reloading.
                            data?.clear()
                            loadPaymentMethods()
                        }
                    },
                    {
                        dissmisLoading(this@PaymentMethodActivity)
                        showToast(
                            this,
                            resources.getString(R.string.creditError)
                        )
                    }
                )
            }
        }
    }

    /**
     * Stored under the same key onCreate reads, so a null path restores as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_RESOURCE_PATH, resourcePath)
    }

    /**
     * Inside this method data2 is the result Intent, not the paymentBrands list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data2: Intent?) {
        super.onActivityResult(requestCode, resultCode, data2)
        when (resultCode) {
            // Both the transaction and the resource path come from the result intent; the path is
            // trimmed to the bare ID before any status request.
            100 -> {
                /* transaction completed */

                val transaction: Transaction? =
                    data2?.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION")

                /* resource path if needed */
                resourcePath =
                    data2?.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH")

                // Each replace removes every occurrence, so for example
                // "/v1/checkouts/AB12/payment" becomes "AB12" and
                // "/v1/checkouts/AB12/registration" also becomes "AB12".
                resourcePath = resourcePath?.replace("/v1/checkouts/", "")?.replace("/payment", "")
                    ?.replace("/registration", "")

                // A synchronous transaction is final, so its status is queried right away with the
                // trimmed path.
                if (transaction?.transactionType == TransactionType.SYNC) {
                    showLoading(this)
                    CreditUtil.requestPaymentStatus(
                        this, resourcePath,
                        {
                            // On success the loading indicator is left up, because
                            // loadPaymentMethods shows it again and dismisses it when the reload
                            // finishes.
                            if (it == null) {
                                dissmisLoading(this)
                                showToast(
                                    this,
                                    resources.getString(R.string.creditError)
                                )
                            } else {
                                showToast(
                                    this,
                                    resources.getString(R.string.save_successfully),
                                    ToastableType.Success
                                )
                                data?.clear()
                                loadPaymentMethods()
                            }
                        },
                        {
                            dissmisLoading(this)
                            showToast(
                                this,
                                resources.getString(R.string.creditError)
                            )
                        }
                    )

                } else // this is an asynchronous transaction, and it is in pending state, you need to
                // perform the same actions as in onNewIntent
                {
                    // The callback check reads the activity's own intent, not data2, so it only
                    // passes after a callback intent has been delivered through onNewIntent or
                    // started the activity.
                    if (CreditUtil.hasCallbackScheme(this, intent)) {
                        showLoading(this)
                        CreditUtil.requestPaymentStatus(
                            this, resourcePath,
                            {
                                if (it == null) {
                                    dissmisLoading(this)
                                    showToast(
                                        this,
                                        resources.getString(R.string.creditError)
                                    )
                                } else {
                                    showToast(
                                        this,
                                        resources.getString(R.string.save_successfully),
                                        ToastableType.Success
                                    )
                                    data?.clear()
                                    loadPaymentMethods()
                                }
                            },
                            {
                                dissmisLoading(this)
                                showToast(
                                    this,
                                    resources.getString(R.string.creditError)
                                )
                            }
                        )
                    }

                    /* check status of the asynchronous transaction */

                }
            }
            // Only the loading indicator is dismissed; resourcePath keeps whatever the last
            // completed checkout set.
            101 -> {
                /* shopper canceled the transaction */
                dissmisLoading(this)
            }
            // The error object is read but not used; the user sees the generic someError message.
            102 -> {
                val error: PaymentError? =
                    data2?.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR")
                showToast(this, resources.getString(R.string.someError))
            }
        }
    }
}
