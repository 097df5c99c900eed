/*
 * On click, validates a suggestion form and, if it passes, sends the title, body and category to
 * suggestSubject on an IO thread. Results are handled on the main thread. On success it logs the
 * lead, closes the dialog and shows a success toast. A "token_invalid" global error clears the
 * stored login and restarts at AccountActivity, and any other error message shows the no-internet
 * toast. The loading indicator is shown before the request and dismissed on both the result path
 * and the error path.
 */
package com.norsaria.hessati.utils

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.ConstValue.SUCCESS
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref

/**
 * categoryId is a shared reference, so a category chosen after this listener is built is still
 * read at click time.
 */
internal class SuggestSubjectClickListener(private val activity: Activity, private val messageTitle: EditText,
                                           private val messageBody: EditText, private val categoryId: Ref.ObjectRef<String?>,
                                           private val alertDialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        // The checks run in order and the first failure shows its toast and stops: blank title,
        // then a body over 300 characters, then a null or empty category.
        when {
            messageTitle.text.isNullOrBlank() ->
                activity.showToast(activity.resources.getString(R.string.subject_required))
            // Length counts characters, so a 300-character body passes and a 301-character body
            // fails; an empty body is allowed.
            messageBody.text.length > 300 -> activity.showToast(activity.resources.getString(R.string.contactUsMax))
            categoryId.element.isNullOrEmpty() -> activity.showToast(activity.resources.getString(R.string.choose_category))
            else -> {
                // The variable is declared before it is assigned so that both callbacks can
                // dispose the subscription once a result or an error arrives.
                var contactDisposable: Disposable? = null
                activity.showLoading()
                // The null assertion on categoryId relies on the earlier branch having rejected a
                // null or empty value.
                contactDisposable = ApiService.Factory.create()
                        .suggestSubject(messageTitle.text.toString(), messageBody.text.toString(), categoryId.element!!)
                        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                        .distinctUntilChanged()
                        .subscribe({
                            contactDisposable?.dispose()
                            // The comparison ignores case, so "Success" or "SUCCESS" also counts
                            // as success.
                            if (it.message.equals(SUCCESS, true)) {
                                Log_GenerateLead(activity, messageTitle.text.toString(), messageBody.text.toString(), categoryId.element)
                                alertDialog.dismiss()
                                activity.showToast(activity.resources.getString(R.string.suggestUsMsg), ToastableType.Success)
                            } else {
                                val globalError = it.errors?.global
                                if (globalError == "token_invalid") {
                                    // An invalid token wipes the saved user state and the Hawk
                                    // Token and User entries, and finishAffinity closes this
                                    // task's activities before the login screen starts.
                                    DatabaseHelper.getHelper(activity).deleteUserState()
                                    Hawk.put("Token", null)
                                    Hawk.put("User", null)
                                    activity.showToast(activity.resources.getString(R.string.token_not_provided))
                                    activity.finishAffinity()
                                    activity.startActivity(Intent(activity, AccountActivity::class.java))
                                    activity.animateStart()
                                } else
                                    activity.showToast(activity.resources.getString(R.string.noInternet))

                            }
                            // This runs after every branch above, including the token path that
                            // has already started AccountActivity.
                            activity.dissmisLoading()
                        }) {
                            // The error callback covers failed requests or responses that could
                            // not be parsed; it only hides the loading indicator and logs the
                            // throwable, without showing a toast.
                            activity.dissmisLoading()
                            contactDisposable?.dispose()
                            Log.e("Throwable", it.toString())
                        }
            }
        }
    }
}
