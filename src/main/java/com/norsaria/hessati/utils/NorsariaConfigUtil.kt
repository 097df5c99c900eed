/*
 * Logs the user out when the server reports an account problem. checkMessage matches a string code
 * from an API reply, and checkSocketMessage matches a numeric code from the socket. Each
 * recognized code stops LocationService, removes notifications, clears the saved user and the
 * "Token" entry in Hawk, and shows a localized message. The API path then reopens AccountActivity,
 * while the socket path ends the process.
 */
package com.norsaria.hessati.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mcxiaoke.koi.ext.toast
import com.norsaria.hessati.LocationService
import com.norsaria.hessati.R
import com.norsaria.hessati.auth.AccountActivity
import com.orhanobut.hawk.Hawk

object NorsariaConfigUtil {

    const val token_invalid = "token_invalid"

    const val your_account_is_blocked_for_now = "your_account_is_blocked_for_now"

    const val this_account_does_not_exist = "this_account_does_not_exist"


    /**
     * A null or unrecognized string runs defaultAction. Each of the three known codes shows its
     * own message and then runs the same teardown. finishAffinity closes this activity and the
     * activities below it that share its affinity, so Back cannot return to signed-in screens.
     * AccountActivity is then started as the next screen.
     */
    fun checkMessage(context: Activity, global: String?, defaultAction: () -> Unit) {
        when {
            global != null && global == token_invalid -> {
                context.showToast(context.resources.getString(R.string.token_invalid))
                context.stopService(Intent(context, LocationService::class.java))
                NotificationUtil.removeAll(context)
                context.finishAffinity()
                saveUser(null)
                Hawk.put("Token", null)
                val intent = Intent(context, AccountActivity::class.java)
                context.startActivity(intent)
            }
            global != null && global == your_account_is_blocked_for_now -> {
                context.showToast(context.resources.getString(R.string.your_account_is_blocked_for_now))
                context.stopService(Intent(context, LocationService::class.java))
                NotificationUtil.removeAll(context)
                context.finishAffinity()
                saveUser(null)
                Hawk.put("Token", null)
                val intent = Intent(context, AccountActivity::class.java)
                context.startActivity(intent)
            }
            global != null && global == this_account_does_not_exist -> {
                context.showToast(context.resources.getString(R.string.this_account_does_not_exist))
                context.stopService(Intent(context, LocationService::class.java))
                NotificationUtil.removeAll(context)
                context.finishAffinity()
                saveUser(null)
                Hawk.put("Token", null)
                val intent = Intent(context, AccountActivity::class.java)
                context.startActivity(intent)
            }
            else -> {
                defaultAction()
            }
        }
    }

    /**
     * Code 0 means an invalid token, 3 a blocked account and 2 a missing account; any other value
     * does nothing. Each action is posted to the main looper with zero delay, so toasts and
     * service calls run on the main thread even when the socket calls from another thread. Only
     * the notification with id 0 is removed, and System.exit(0) ends the process. The try block
     * covers only the posting, not the later run of the posted blocks.
     */
    fun checkSocketMessage(context: Context, code: Int) {
        try {
            when (code) {
                0 -> Handler(Looper.getMainLooper()).postDelayed({
                    context.showToast(context.resources.getString(R.string.token_invalid))
                    context.stopService(Intent(context, LocationService::class.java))
                    NotificationUtil.remove(context, 0)
                    saveUser(null)
                    Hawk.put("Token", null)
                    System.exit(0)
                }, 0)
                3 -> Handler(Looper.getMainLooper()).postDelayed({
                    context.toast(R.string.your_account_is_blocked_for_now)
                    context.showToast(context.resources.getString(R.string.your_account_is_blocked_for_now))
                    context.stopService(Intent(context, LocationService::class.java))
                    NotificationUtil.remove(context, 0)
                    saveUser(null)
                    Hawk.put("Token", null)
                    System.exit(0)
                }, 0)
                2 -> Handler(Looper.getMainLooper()).postDelayed({
                    context.showToast(context.resources.getString(R.string.this_account_does_not_exist))
                    context.stopService(Intent(context, LocationService::class.java))
                    NotificationUtil.remove(context, 0)
                    saveUser(null)
                    Hawk.put("Token", null)
                    System.exit(0)
                }, 0)
            }
        } catch (throwable: Throwable) {
            Log.e("errorCaughtIn", "NorsariaConfigUtil -> checkSocketMessage")
        }
    }
}
