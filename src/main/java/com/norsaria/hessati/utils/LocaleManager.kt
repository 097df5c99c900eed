/*
 * Stores the chosen app language in default shared preferences and wraps a Context so its
 * resources use that language. setLocale reapplies the stored language ("ar" when none is saved);
 * setNewLocale saves a new one first. On API 17 and above, the returned Context carries the
 * change.
 */
package com.norsaria.hessati.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import java.util.Locale

object LocaleManager {

    private const val LAN = "Lang"

    fun setLocale(c: Context?): Context? {
        return updateResources(c, getLanguage(c))
    }

    fun setNewLocale(c: Context, language: String): Context? {
        persistLanguage(c, language)
        return updateResources(c, language)
    }

    fun getLanguage(c: Context?): String {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(LAN, "ar").toString()
    }

    @SuppressLint("ApplySharedPref")
    private fun persistLanguage(c: Context?, language: String) {
        // commit writes synchronously, so a getLanguage call right after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(LAN, language).commit()
    }

    private fun updateResources(context: Context?, language: String): Context? {
        val locale = Locale(language)
        // This also changes the process-wide default locale.
        Locale.setDefault(locale)

        val res: Resources? = context?.resources
        val config = Configuration(res?.configuration)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale)
         // The passed context's resources stay unchanged.
         return context?.createConfigurationContext(config)
            } else {
                // Before API 17, the existing Resources are updated in place and the same context
                // is returned.
                config.locale = locale
            res?.updateConfiguration(config, res.displayMetrics)
            return context
        }

    }

    fun getLocale(res: Resources): Locale {
        val config = res.configuration
        // From API 24 the configuration holds a locale list; the first entry is the primary one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.locales.get(0)
        } else {
            config.locale
        }
    }
}
