/*
 * Takes a phone number, checks it locally, sends it with the country code prefix through
 * ApiService, and opens EnterCodeActivity when the server reports code_sent_successfully. A
 * loading indicator is shown only after local checks pass, and both the success and error
 * callbacks dismiss it. The request subscription is kept in disposable and disposed in onDestroy.
 */
package com.norsaria.hessati.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import br.com.sapereaude.maskedEditText.MaskedEditText

import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.EnterPhoneResult
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.changeLanguage
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AccountActivity : AppCompatActivity() {
    private var disposable: Disposable? = null
    /**
     * The number is sent in the form "(code) digits", e.g. rawText 512345678 becomes "(+966)
     * 512345678".
     */
    private var countryCodeText = "+966"

    /**
     * Attaches the context returned by LocaleManager.setLocale, so this activity's resources are
     * resolved through that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onResume() {
        super.onResume()
        // The screen in front, where dialogs from pushes (e.g. an order canceled) are shown.
        App.currentDisplayedActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account)

        initView()
    }

    private fun initView() {

        findViewById<Button>(R.id.next).setOnClickListener {

            enterPhone()

        }

        findViewById<ImageView>(R.id.change_language).setOnClickListener {

            changeLanguage(this, findViewById<ImageView>(R.id.change_language))

        }

    }



    private fun enterPhone() {

        if (findViewById<MaskedEditText>(R.id.phone_number).rawText == null || findViewById<MaskedEditText>(
                R.id.phone_number
            ).rawText.isEmpty()
        ) {
            showToast(this, resources.getString(R.string.phone_number_is_required))
            return
        }

        // Only a lower bound is checked: 8 characters shows number_invalid, while 9 or more
        // passes.
        if (findViewById<MaskedEditText>(R.id.phone_number).rawText.length < 9) {
            showToast(this, resources.getString(R.string.number_invalid))
            return
        }

        // Runs after validation, so an early return never leaves the loading indicator showing.
        hideKeyboard(this)

        showLoading(this)

        // The network call runs on the io scheduler and results are delivered on the main thread,
        // because the callbacks show toasts and start an activity.
        disposable = ApiService.Factory.create()
            .enter_phone_number(
                "($countryCodeText) ${findViewById<MaskedEditText>(R.id.phone_number).rawText}"
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged().subscribe({ it: EnterPhoneResult ->
                if (it.message.equals("success")) {
                    // A success message with any other result only dismisses the loading
                    // indicator.
                    if (it.data?.result == "code_sent_successfully") {
                        val textData = Bundle()
                        textData.putString(
                            "PhoneNumber",
                            "($countryCodeText) ${findViewById<MaskedEditText>(R.id.phone_number).rawText}"
                        )
                        val intent = Intent(this, EnterCodeActivity::class.java)
                        // Setting flags to 0 clears any flags set on the intent.
                        intent.flags = 0
                        intent.putExtras(textData)
                        startActivity(intent)
                    }
                } else {
                    // Only this error key has its own localized message. Every other failure
                    // response, including a null errors object, gets the generic someError toast.
                    if (it.errors?.global == "you_exceeded_the_allowed_number_of_attempts_try_again_later") {
                        showToast(
                            this,
                            resources.getString(R.string.you_exceeded_the_allowed_number_of_attempts_try_again_later)
                        )
                    } else {
                        showToast(this, resources.getString(R.string.someError))
                    }
                }
                dissmisLoading(this)
            }, {
                // A thrown error is only logged; no toast is shown.
                dissmisLoading(this)
                Log.e("Throwable",it.toString())
            })
    }

    override fun onDestroy() {
        super.onDestroy()
         // Disposing stops delivery of a pending result, so the callbacks don't run against a
         // destroyed activity.
         disposable?.dispose()
    }

}
