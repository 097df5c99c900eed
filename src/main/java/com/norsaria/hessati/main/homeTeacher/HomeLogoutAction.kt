/*
 * Logs the teacher out when invoked. It clears the stored user state, user, token and
 * notifications, dismisses the dialog and closes the activity stack. It then marks the user's
 * state as "0" and stops location tracking before opening the account screen.
 */
package com.norsaria.hessati.main.homeTeacher

import android.content.DialogInterface
import android.content.Intent
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.NotificationUtil
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.saveUser
import com.orhanobut.hawk.Hawk

class HomeLogoutAction(private val homeActivity: HomeActivity, private val alertDialog: DialogInterface) : () ->  Unit {

    override fun invoke() {
        DatabaseHelper.getHelper(homeActivity).deleteUserState()
        Hawk.put("User", null)
        Hawk.put("Token", null)
        saveUser(null)
        NotificationUtil.removeAll(homeActivity)
        alertDialog.dismiss()
        homeActivity.finishAffinity()
        homeActivity.user?.user_id?.let {
            DatabaseHelper.getHelper(homeActivity).updateUserState(it, "0")
        }
        homeActivity.stopLocationService()
        // The account screen is launched from the finishing activity, so it is what remains after
        // the stack closes.
        homeActivity.startActivity(Intent(homeActivity, AccountActivity::class.java))
        homeActivity.animateStart()
    }
}
