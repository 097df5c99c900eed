/*
 * Handles a tap on the online switch by asking the server to toggle the teacher's availability,
 * then syncs local state with the answer. On success it stores the new online flag in the saved
 * user and in the database, starts or stops the location service, and sets the switch to match. On
 * errors it shows a message and resets the switch to the last saved online flag. An invalid token
 * also wipes the stored credentials and restarts the app at the account screen.
 */
package com.norsaria.hessati.main.homeTeacher

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.ToggelResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class ToggleOnlineClick(
    private val fragment: HomeFragment
) : (View) -> Unit {
    override fun invoke(view: View) {
        // The request runs on the io scheduler and results are handled on the main thread. The
        // disposable is kept on the fragment and disposed as soon as either callback fires.
        fragment.statusDisposable = ApiService.create().toggleOnline()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ response: ToggelResult ->
                fragment.statusDisposable?.dispose()
                if (response.message.equals("success", true)) {
                    // Any successful result other than user_is_now_offline, compared
                    // case-insensitively, is treated as going online.
                    if (response.data?.result.equals("user_is_now_offline", true)) {
                        // Online state is kept as the string "0" or "1", both in the saved user
                        // and in the database row.
                        fragment.user?.online = "0"
                        saveUser(fragment.user)
                        fragment.user?.user_id?.let { DatabaseHelper.getHelper(fragment.activity!!).updateUserState(it, "0") }
                        fragment.stopLocationService()
                        fragment.view!!.findViewById<SwitchCompat>(R.id.online2).isChecked = false
                    } else {
                        fragment.user?.online = "1"
                        saveUser(fragment.user)
                        fragment.startLocation = true
                        fragment.user?.user_id?.let { DatabaseHelper.getHelper(fragment.activity!!).updateUserState(it, "1") }
                        fragment.startLocationService()
                        fragment.view!!.findViewById<SwitchCompat>(R.id.online2).isChecked = true
                    }
                } else if (response.errors?.global != null) {
                    when (response.errors.global) {
                        "token_invalid" -> {
                            // The stored user state, token and user are cleared before navigating
                            // away, so no credentials remain afterwards.
                            DatabaseHelper.getHelper(fragment.activity!!).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(
                                fragment.activity!!,
                                (fragment.resources.getString(R.string.token_not_provided))
                            )
                            // finishAffinity closes this activity and the ones below it in the
                            // task with the same affinity, so the account screen opens without
                            // them behind it.
                            fragment.activity!!.finishAffinity()
                            fragment.activity!!.startActivity(
                                Intent(fragment.activity!!, AccountActivity::class.java)
                            )
                            (fragment.activity!!).animateStart()
                        }
                        "you_are_not_yet_verified_by_admins_as_a_teacher" -> {
                            showToast(
                                fragment.activity!!,
                                fragment.resources.getString(R.string.you_are_not_yet_verified_by_admins_as_a_teacher),
                                ToastableType.Warning
                            )
                        }
                        else -> showToast(
                            fragment.activity!!,
                            fragment.resources.getString(R.string.someError)
                        )
                    }
                    // Because the online state did not change, the switch is set back to the saved
                    // flag, undoing the visual toggle from the tap.
                    fragment.view!!.findViewById<SwitchCompat>(R.id.online2).isChecked = fragment.user?.online == "1"
                } else {
                    showToast(
                        fragment.activity!!,
                        fragment.resources.getString(R.string.someError)
                    )
                    fragment.view!!.findViewById<SwitchCompat>(R.id.online2).isChecked = fragment.user?.online == "1"
                }
            }, { err ->
                fragment.statusDisposable?.dispose()
                // On a request failure, the loading indicator is dismissed and the switch reverts
                // to the saved flag. The error itself is only logged.
                dissmisLoading(fragment.activity!!)
                fragment.view!!.findViewById<SwitchCompat>(R.id.online2).isChecked = fragment.user?.online == "1"
                Log.e("Throwable", err.toString())
            })
    }

}
