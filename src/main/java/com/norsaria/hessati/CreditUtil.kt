/*
 * Wraps the backend calls around a hosted card checkout: getting a checkout id for a payment or
 * for a card registration, building the checkout screen settings from that id, recognizing the
 * redirect back into the app, and querying payment or registration status. Each request runs on
 * the IO scheduler and reports on the main thread through a success callback or a Throwable
 * callback. A "success" value in the body's message field picks the success path. The status calls
 * send their resourcePath argument as the checkout_id query value.
 */
package com.norsaria.hessati

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.CheckoutData
import com.norsaria.hessati.api.model.PrepareCheckoutApiResult
import com.norsaria.hessati.api.model.RegistrationResult
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showToast
import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings
import com.oppwa.mobile.connect.checkout.meta.CheckoutSkipCVVMode
import com.oppwa.mobile.connect.checkout.meta.CheckoutStorePaymentDetailsMode
import com.oppwa.mobile.connect.provider.Connect
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import retrofit2.HttpException

object CreditUtil {

    /**
     * Each of these four fields holds the subscription of the latest call of one request kind and
     * is read back inside that call's own handlers to dispose it; because the object is a
     * singleton, a second call of the same kind overwrites the stored handle.
     */
    private var checkoutDisposable: Disposable? = null
    private var prepareDisposable: Disposable? = null
    private var requestPaymentStatusDisposable: Disposable? = null
    private var registrationPaymentStatusDisposable: Disposable? = null

    /** A null paymentType or currency stands for the default one, as if it were left out. */
    fun requestCheckoutId(
        activity: Activity,
        amount: String,
        add_new: Boolean = false,
        payment_brand: String = "",
        paymentType : String? = "DB",
        currency: String? = "SAR",
        callbackSuccess: (String?) -> Unit,
        callbackError: (Throwable) -> Unit
    ) {

        // The amount is parsed and re-rendered with two decimals in the English locale, so "12.5"
        // is sent as "12.50" with a dot whatever the device language; a non-numeric string throws
        // NumberFormatException here, before any request starts.
        checkoutDisposable = ApiService.create()
            .prepare_checkout(
                CheckoutData(
                    String.format(Locale.ENGLISH, "%.2f", amount.toDouble()),
                    paymentType ?: "DB", currency ?: "SAR", add_new, payment_brand
                )
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (response.isSuccessful) {

                    // The raw body is parsed by hand with Gson instead of by the API layer, so the
                    // message and errors fields are read from the JSON text.
                    val apiResult: PrepareCheckoutApiResult =
                        Gson().fromJson(
                            response.body()?.string(),
                            PrepareCheckoutApiResult::class.java
                        )
                    // A non-"success" message only shows a toast and runs neither callback. An
                    // unsuccessful HTTP response goes to callbackError.
                    if (apiResult.message.equals("success")) {
                        checkoutDisposable?.dispose()
                        // The checkout id can be null when the data block is absent, so callers
                        // must handle a null id.
                        callbackSuccess(apiResult.data?.checkout_id)
                    } else {
                        showToast(activity, apiResult.errors?.global ?: "Error")
                    }
                } else {
                    checkoutDisposable?.dispose()
                    // Wrapping the non-2xx response in HttpException lets callers get HTTP
                    // failures and transport errors through the same callback.
                    callbackError(HttpException(response))
                }
            }, { e ->
                checkoutDisposable?.dispose()
                callbackError(e)
            })
    }

    fun requestPaymentStatus(
        activity: Activity,
        resourcePath: String?,
        callbackSuccess: (String?) -> Unit,
        callbackError: (Throwable) -> Unit
    ) {

        // The full URL is built here from BaseApi.url rather than from a relative path, with
        // resourcePath as the checkout_id query value.
        requestPaymentStatusDisposable = ApiService.create()
            .get_payment_status("${BaseApi.url}payments/payment_status?checkout_id=$resourcePath")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())

            .subscribe( { response ->
                if (response.message.equals("success")) {
                    requestPaymentStatusDisposable?.dispose()
                    // Passes on the nested ndc field, which is null if data or response is
                    // missing.
                    callbackSuccess(response.data?.response?.ndc)
                } else {
                    // These three error codes share one localized message; any other code is shown
                    // as sent, or "Error" when errors.global is absent.
                    if (response.errors?.global.equals("failed_to_create_the_payment") ||
                        response.errors?.global.equals("failed_to_create_checkout")  ||
                        response.errors?.global.equals("failed_to_get_payment_status")
                    ) {
                        showToast(activity,activity.resources.getString(R.string.failed_to_get_payment_status))
                    }else showToast(activity, response.errors?.global ?: "Error")
                    // Loading is hidden only on the failure path here; on success the caller's
                    // callback owns that step.
                    dissmisLoading(activity)
                }
            },{
                    e ->
                requestPaymentStatusDisposable?.dispose()
                callbackError(e)
            })

    }


    fun createCheckoutSettings(
        context : Context,
        checkoutId: String,
        callbackScheme: String
    ): CheckoutSettings {

        // Any language other than "en" selects the Arabic locale, so "fr" yields "ar_AR".
        val locale =
            if (LocaleManager.getLanguage(context) == "en") "en_EN" else "ar_AR"
        return CheckoutSettings(
            checkoutId,
            Constants.Config.PAYMENT_BRANDS,
            Connect.ProviderMode.LIVE
        )
            .setSkipCVVMode(CheckoutSkipCVVMode.NEVER)
            .setWindowSecurityEnabled(true)
            .setLocale(locale)
            .setTotalAmountRequired(true)
            .setStorePaymentDetailsMode(CheckoutStorePaymentDetailsMode.ALWAYS)
            .setShopperResultUrl("$callbackScheme://callback")

    }

    fun hasCallbackScheme(activity: Activity, intent: Intent): Boolean {
        // A null or unknown scheme matches none of the three configured strings and yields false.
        val scheme = intent.scheme
        return (activity.getString(
            R.string.main_ui_callback_scheme) == scheme || activity.getString(
            R.string.home_ui_callback_scheme) == scheme
                || activity.getString(R.string.payment_ui_callback_scheme) == scheme)
    }


    fun requestPrepare(
        activity: Activity,
        callbackSuccess: (String?) -> Unit,
        callbackError: (Throwable) -> Unit
    ) {

        // Follows the same flow as requestCheckoutId but sends no body and parses the reply as a
        // RegistrationResult, returning its checkout id.
        prepareDisposable = ApiService.create()
            .getRegistrationForm()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (response.isSuccessful) {

                    val apiResult: RegistrationResult =
                        Gson().fromJson(
                            response.body()?.string(),
                            RegistrationResult::class.java
                        )
                    if (apiResult.message.equals("success")) {
                        prepareDisposable?.dispose()
                        callbackSuccess(apiResult.data?.checkout_id)

                    } else {
                        // As in requestCheckoutId, a non-success message only shows a toast and
                        // runs neither callback.
                        if (activity != null)
                            showToast(activity, apiResult.errors?.global ?: "Error")
                    }
                } else {
                    prepareDisposable?.dispose()
                    callbackError(HttpException(response))
                }
            }, { e ->
                prepareDisposable?.dispose()
                callbackError(e)

            })
    }

    fun registrationPaymentStatus(
        activity: Activity,
        resourcePath: String?,
        callbackSuccess: (String?) -> Unit,
        callbackError: (Throwable) -> Unit
    ) {

            // Unlike requestPaymentStatus, loading is dismissed after both outcomes, and the
            // backend error text is shown as sent, or "Error".
            registrationPaymentStatusDisposable = ApiService.create()
                .get_registration_status("${BaseApi.url}payments/registration_status?checkout_id=$resourcePath")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (response.message.equals("success")) {
                        registrationPaymentStatusDisposable?.dispose()
                        callbackSuccess(response.data?.response?.ndc)
                        dissmisLoading(activity)
                    } else {
                        showToast(activity, response.errors?.global ?: "Error")

                        dissmisLoading(activity)
                    }
                },
                    { e ->
                        registrationPaymentStatusDisposable?.dispose()
                        // Transport or parse errors skip the loading dismissal, so the error
                        // callback must handle the loading state.
                        callbackError(e)
                    })
    }

}
