/*
 * Chooses the first screen from the stored session and forwards to it at once. The locale is
 * applied in attachBaseContext before any view exists. onCreate then reads the token from Hawk and
 * the user through getUser, picks the target, copies the launch extras onto the new intent, starts
 * it and finishes itself.
 */
package com.norsaria.hessati.splash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.utils.LocaleManager
import com.orhanobut.hawk.Hawk

/**
 * The launcher, also opened by every notification. It routes by the stored session: a saved token
 * with a "customer" user opens the student home, with a "service_provider" user the teacher home,
 * anything else the sign-in screen. The notification extras (ShowNew, OrderModel, UpdatedOrder)
 * are passed on to the opened screen unchanged.
 */
class SplashActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context here makes even this screen's resources follow the saved
        // language.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token: String? = Hawk.get("Token", "")
        val target = if (token.isNullOrEmpty()) AccountActivity::class.java
        else when (com.norsaria.hessati.utils.getUser()?.type) {
            "customer" -> MainActivity::class.java
            "service_provider" -> HomeActivity::class.java
            else -> AccountActivity::class.java
        }
        val next = Intent(this, target)
        intent?.extras?.let { next.putExtras(it) }
        startActivity(next)
        // Finishing leaves no splash screen under the target, so back does not run the routing
        // again.
        finish()
    }
}
