/*
 * Handles a click that switches the app to Arabic, and does nothing if the current locale language
 * is already Arabic. It starts a reveal with the dialog, sets lang on the local user and stores
 * "Lang" in Hawk. It then updates the language for logged-in users, or otherwise sets a new locale
 * and restarts the app.
 */
package com.norsaria.hessati.utils

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.ConstValue.LANGUAGE_ARABIC
import com.orhanobut.hawk.Hawk

internal class ChangeLanguageClickListener(private val mainActivity: Activity, private val startView: View, private val dialogView: View,
                                           private val alertDialog: androidx.appcompat.app.AlertDialog, private val isLogin: Boolean) : View.OnClickListener {

    override fun onClick(v: View) {
        if (LocaleManager.getLanguage(mainActivity) != LANGUAGE_ARABIC) {
            startView.revealShow(dialogView, false, alertDialog)
            val localUser = DatabaseHelper.getHelper(mainActivity).getLocalUser()
            localUser?.lang = (LANGUAGE_ARABIC)
            Hawk.put("Lang", LANGUAGE_ARABIC)
            // Logged-in users go through updateLanguage; for everyone else the locale is set
            // directly and restartApp receives the isLogin flag.
            if (isLogin)
                updateLanguage(LANGUAGE_ARABIC, mainActivity, isLogin)
            else
                LocaleManager.setNewLocale(mainActivity, LANGUAGE_ARABIC).restartApp(this.isLogin)

        }
    }
}
