/*
 * Confirms logout by asking the main activity to log out. Inside the callback passed to logout, it
 * clears the stored user state, the User and Token entries, the saved user and all notifications,
 * then closes the dialog and restarts at the account screen.
 */
package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.NotificationUtil
import com.norsaria.hessati.utils.saveUser
import com.orhanobut.hawk.Hawk

internal class LogoutConfirmClickListener internal constructor(private val activity: MainActivity, private val alertDialog: AlertDialog)
    : View.OnClickListener{
    override fun onClick(view: View?) {
        activity.logout {
            DatabaseHelper.getHelper(activity).deleteUserState()
            Hawk.put("User", null)
            Hawk.put("Token", null)
            saveUser(null)
            NotificationUtil.removeAll(activity)
            alertDialog.dismiss()
            // The affinity is finished before starting the account screen, so the back stack
            // cannot return to the main screens.
            activity.finishAffinity()
            activity.startActivity(Intent(activity, AccountActivity::class.java))
            animateStart(activity)
        }
    }

}
