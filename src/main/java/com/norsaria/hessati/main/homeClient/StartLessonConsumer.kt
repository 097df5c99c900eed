/*
 * Handles the server's reply to a start-lesson request. On success it opens the call-type dialog,
 * whose choice goes to CallTypeHandler, unless the teacher is reported ready, in which case it
 * stops the descending timer. An invalid token wipes the stored login and restarts at the account
 * screen; any other error shows a generic toast. Every reply then refreshes the order, hides
 * loading and disposes the request's subscription.
 */
package com.norsaria.hessati.main.homeClient

import android.content.Intent

import com.norsaria.hessati.R
import com.norsaria.hessati.api.basic.MainReplay
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

class StartLessonConsumer(
    public val fragment: MainFragment,
    private val startLessonDisposable: Ref.ObjectRef<Disposable?>
) : Consumer<MainReplay> {
    override fun accept(response: MainReplay) {
        val context = fragment.mainActivity
        // The comparison ignores case, so "SUCCESS" also counts as success.
        if (response.message.equals("success", ignoreCase = true)) {
            // Any other result, including a null data block, leads to the call-type prompt.
            if (response.data?.result != "TEACHER_IS_READY_FOR_ONLINE_LESSON") {
                fragment.callTypeDialog(
                    fragment.button2_new!!,
                    fragment.resources.getString(R.string.select_call_type),
                    CallTypeHandler(this)
                )
            } else {
                // Passing null removes every pending callback and message on the timer handler,
                // and the shared runnable is cleared too.
                fragment.descendingTimerHandler.removeCallbacksAndMessages(null)
                MainFragment.runnableCodeForDescendingTimer = null
            }
        } else {
            when (response.errors?.global) {
                "token_invalid" -> {
                    // The database user state and the Hawk token and user are all cleared, so the
                    // account screen starts logged out.
                    DatabaseHelper.getHelper(fragment.mainActivity).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    context.showToast(fragment.resources.getString(R.string.token_not_provided))
                    // finishAffinity closes the current task's activities before the account
                    // screen is launched.
                    fragment.mainActivity.finishAffinity()
                    fragment.mainActivity.startActivity(
                        Intent(
                            fragment.mainActivity, AccountActivity::class.java
                        )
                    )
                    fragment.mainActivity.animateStart()
                }
                else -> context.showToast(fragment.mainActivity.resources.getString(R.string.someError))
            }
        }
        // These steps run after every branch, so the order refreshes and loading hides even after
        // an error toast.
        fragment.hasOrder()
        fragment.mainActivity.dissmisLoading()
        startLessonDisposable.element?.dispose()
    }
}
