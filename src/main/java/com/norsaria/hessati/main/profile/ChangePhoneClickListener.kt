/*
 * Checks the phone number typed in a dialog, sends it with the country code to the update-phone
 * endpoint on an IO thread, and handles the reply on the main thread. A reported code send opens
 * EnterCodeActivity for result with request code 589, an invalid token clears the stored session
 * and restarts at AccountActivity, and other failures show a toast. Both the success and error
 * callbacks dismiss the dialog and the loading view and dispose the subscription.
 */
package com.norsaria.hessati.main.profile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import br.com.sapereaude.maskedEditText.MaskedEditText
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.auth.EnterCodeActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref

/**
 * phoneNumber holds the dialog's MaskedEditText; it is read on each click, so the current field
 * contents are used.
 */
class ChangePhoneClickListener(private val activity: ProviderProfileActivity, private val phoneNumber: Ref.ObjectRef<MaskedEditText>, private val countryCodeText: Ref.ObjectRef<String>, private val alertDialog: AlertDialog):View.OnClickListener {
    override fun onClick(v: View?) {
        if (phoneNumber.element.rawText.isNullOrEmpty()){
            activity.showToast(activity.resources.getString(R.string.phone_number_is_required))
            return
        }
        // Raw text is the unmasked field contents; fewer than 9 characters, for example 8, is
        // rejected with a toast before any loading view or network call.
        if (phoneNumber.element.rawText.length < 9){
            activity.showToast(activity.resources.getString(R.string.number_invalid))
            return
        }
        // Declared before assignment so the callbacks can dispose their own subscription; if a
        // callback ran before the assignment, disposable would still be null and the dispose call
        // would be skipped.
        var disposable: Disposable? = null
        hideKeyboard(activity)
        activity.showLoading()
        // The number is sent as the country code in parentheses, a space, then the raw text, so
        // code 44 and 712345678 give "(44) 712345678".
        disposable = ApiService.create().update_phone_number(
            "(" + countryCodeText.element + ") ${phoneNumber.element.rawText}").subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged().subscribe({ result ->
                if (result.message == "success") {
                    if (result.data?.result == "code_sent_successfully") {
                        // The code screen gets the same formatted number and TYPE true; a success
                        // message with any other result opens nothing but still dismisses below.
                        val bundle = Bundle()
                        bundle.putString(
                            "PhoneNumber",
                            "(" + countryCodeText.element + ") ${phoneNumber.element.rawText}"
                        )
                        bundle.putBoolean("TYPE", true)
                        val intent = Intent(activity, EnterCodeActivity::class.java)
                        intent.flags = 0
                        intent.putExtras(bundle)
                        activity.startActivityForResult(intent, 589)
                    }
                } else if (result.errors?.global == "you_exceeded_the_allowed_number_of_attempts_try_again_later")
                    activity.showToast(activity.resources.getString(R.string.you_exceeded_the_allowed_number_of_attempts_try_again_later))

                else if (result.errors?.global == "token_invalid") {
                    // Session expired: clear the stored user and go back to the login screen
                    DatabaseHelper.getHelper(activity).deleteUserState()
                    // Both stored keys are cleared together with the database user state, so no
                    // session data is left when the login screen opens.
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    activity.showToast(activity.resources.getString(R.string.token_not_provided))
                    // finishAffinity closes this task's activities before the login screen is
                    // started and animated.
                    activity.finishAffinity()
                    activity.startActivity(Intent(activity, AccountActivity::class.java))
                    animateStart(activity)
                } else
                    activity.showToast(activity.resources.getString(R.string.someError))
                alertDialog.dismiss()
                dissmisLoading(activity)
                disposable?.dispose()
            }, {
                // The error path repeats the cleanup of the success path but only logs the
                // throwable, with no toast.
                alertDialog.dismiss()
                dissmisLoading(activity)
                disposable?.dispose()
                Log.e("Throwable", it.toString()) })
    }
}
