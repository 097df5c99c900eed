/*
 * Sets up process-wide state when the app starts. attachBaseContext applies LocaleManager's locale
 * to the base context before anything else runs. onCreate then initializes Hawk storage, copies
 * the saved "Lang" preference into Hawk, and starts Facebook app event logging and toast setup.
 * The companion object keeps the application context and a lateinit activity reference, which
 * hasDisplayedActivity lets callers check before reading.
 */
package com.norsaria.hessati

import android.app.Application
import android.content.Context
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.multidex.MultiDex
import com.facebook.appevents.AppEventsLogger
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.initToastable
import com.orhanobut.hawk.Hawk

class App : Application(){


    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext
        // Must run before the Hawk.put below, since Hawk cannot store values until it is built.
        Hawk.init(applicationContext).build()
        AppEventsLogger.activateApp(this)
        // Uses "ar" when no "Lang" preference has been saved yet.
        Hawk.put("Lang", PreferenceManager.getDefaultSharedPreferences(this).getString("Lang", "ar").toString())

        initToastable(this)
        AppEventsLogger.activateApp(this)

    }

    override fun attachBaseContext(base: Context) {
        // Wrapping happens before super so that all resources see the chosen locale.
        super.attachBaseContext(LocaleManager.setLocale(base))
        MultiDex.install(this)

    }
    companion object {

        /**
         * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
        lateinit var currentDisplayedActivity: AppCompatActivity

        /** False while no activity has come to the front in this process (e.g. one started by a push). */
        fun hasDisplayedActivity() = ::currentDisplayedActivity.isInitialized



    }



}
