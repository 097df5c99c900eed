/*
 * Shared helpers for session state, language, links and small conversions. The session lives in
 * Hawk under "Token" and "User": logout clears both, getUser reads the second, and SplashActivity
 * routes on them. Changing language goes through updateLanguage, which on the server's success
 * stores "Lang", applies the locale through LocaleManager and calls restartApp so every screen is
 * rebuilt. The spinner helpers build NorsariaSpinnerAdapter lists whose first row is a hint. The
 * @JvmName twins let Java call the extension functions and just forward to them.
 */
package com.norsaria.hessati.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import co.omarhaj.core.session.ChatSDK
import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.splash.SplashActivity
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinnerAdapter
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * The signed-in user as the server last sent it, or null when nobody is signed in.
 */
fun getUser(): UpdateAccountResult.Data.User? = Hawk.get<UpdateAccountResult.Data.User?>("User", null)

/**
 * null removes the stored user.
 */
fun saveUser(user: UpdateAccountResult.Data.User?) {
    // Writes the same "User" key that getUser reads and logout clears.
    Hawk.put("User", user)
}

/**
 * Ends the session on this device: stored user state, token and user, and the chat sign-in.
 * Callers stop the location service and open the sign-in screen themselves.
 */
fun logout(activity: Activity?) {
    // With a null activity nothing ends: the token, the user and the chat session stay as they
    // were.
    if (activity == null) return
    DatabaseHelper.getHelper(activity).deleteUserState()
    // With "Token" gone, SplashActivity opens the sign-in screen on the next launch.
    Hawk.put("Token", null)
    Hawk.put("User", null)
    // The chat sign-out runs asynchronously; a failure there is only logged and does not undo the
    // local logout.
    ChatSDK.auth().logout().subscribe({ Log.i("Hessati", "chat signed out") }, { Log.e("Throwable", it.toString()) })
}

fun Context.isServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    @Suppress("DEPRECATION")
    return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
}

/**
 * Java-callable form; a null context counts as not running.
 */
@JvmName("isServiceRunningFor")
fun isServiceRunning(context: Context?, serviceClass: Class<*>): Boolean =
    context?.isServiceRunning(serviceClass) ?: false

/**
 * Sends the signed-in user's new language to the server, then applies it and restarts the app.
 */
fun updateLanguage(lang: String, activity: Activity, isLogin: Boolean) {
    // Declared before the subscription so that both callbacks can dispose it once they have run.
    var disposable: Disposable? = null
    activity.showLoading()
    // The request runs on the io scheduler and its result comes back on the main thread, where the
    // toasts and the restart happen.
    disposable = ApiService.Factory.create().updateLanguage(lang)
        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
        .subscribe({
            activity.dissmisLoading()
            disposable?.dispose()
            // Only a success reply changes the language. Any other reply leaves the app as it is
            // and shows the server's global error, or a generic one when there is none.
            if (it.message.equals(ConstValue.SUCCESS, true)) {
                Hawk.put("Lang", lang)
                LocaleManager.setNewLocale(activity, lang).restartApp(isLogin)
            } else activity.showToast(it.errors?.global ?: activity.resources.getString(R.string.someError), ToastableType.Warning)
        }) {
            activity.dissmisLoading()
            disposable?.dispose()
            activity.showToast(activity.resources.getString(R.string.noInternet), ToastableType.Warning)
            Log.e("Throwable", it.toString())
        }
}

/**
 * Starts the app again in a new task, so every screen is rebuilt in the current language: a
 * signed-in user goes through the splash routing, anyone else back to the sign-in screen.
 */
fun Context?.restartApp(isLogin: Boolean) {
    if (this == null) return
    val target = if (isLogin) SplashActivity::class.java else AccountActivity::class.java
    // Clearing the task removes every screen still drawn in the old language. NEW_TASK is needed
    // because the context may not be an activity.
    startActivity(Intent(this, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
}

fun openInPlay(activity: Activity) {
    val id = activity.packageName
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
    } catch (e: ActivityNotFoundException) {
        // Without a Play Store app the market scheme has no handler, so the web page of the same
        // listing opens instead.
        openInBrowser(activity, "https://play.google.com/store/apps/details?id=$id")
    }
}

fun openInBrowser(activity: Activity, url: String) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        // No app can open the link, so the request is only logged.
        Log.e("Hessati", "no browser for $url")
    }
}

/**
 * Arabic-Indic and Persian digits (and the Arabic decimal separator) to 0-9 and '.'.
 */
fun String.arabicToDecimal(): String = map {
    when (it) {
        in '\u0660'..'\u0669' -> '0' + (it - '\u0660')
        in '\u06F0'..'\u06F9' -> '0' + (it - '\u06F0')
        '\u066B' -> '.'
        else -> it
    }
}.joinToString("")

@JvmName("arabicToDecimalFor")
fun arabicToDecimal(text: String): String = text.arabicToDecimal()

/**
 * The string resId in the language lang, whatever language the context is in (without a context,
 * the application's).
 */
fun getLocalizedString(context: Context?, lang: String, resId: Int): String {
    val base = context ?: App.appContext
    // only the locale is overridden; every other setting stays the context's own
    val config = Configuration()
    config.setLocale(Locale(lang))
    // createConfigurationContext builds a separate context, so base keeps its own locale. For
    // example, with the screens in Arabic and lang English, the English text comes back.
    return base.createConfigurationContext(config).resources.getString(resId)
}

// Id of the last order a notification was shown for, so the same order is not announced twice.
private const val LATEST_ORDER_ID = "LatestOrderId"

fun getLatestOrderId(context: Context): String =
    PreferenceManager.getDefaultSharedPreferences(context).getString(LATEST_ORDER_ID, "") ?: ""

fun putLatestOrderId(context: Context, id: String) {
    // apply writes to disk in the background, but the new value is visible to getLatestOrderId at
    // once.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LATEST_ORDER_ID, id).apply()
}

/**
 * Adapter whose row 0 is the hint; NorsariaSpinner reports the items from 0.
 */
fun Activity.getDefaultSpinnerAdapter(hint: String, items: List<String?>): NorsariaSpinnerAdapter =
    NorsariaSpinnerAdapter(this, android.R.layout.simple_spinner_item, listOf(hint) + items.map { it ?: "" }, android.R.id.text1)

/**
 * Java-callable form. For items ["a", null] the rows are [hint, "a", ""], so item i sits on row i
 * + 1.
 */
@JvmName("getDefaultSpinnerAdapterFor")
fun getDefaultSpinnerAdapter(activity: Activity, hint: String, items: List<String?>): NorsariaSpinnerAdapter =
    activity.getDefaultSpinnerAdapter(hint, items)

/**
 * Like getDefaultSpinnerAdapter, but the hint takes the place of the first item, so every other
 * item keeps its index in items as its row.
 */
fun Activity.getHintOverFirstItemSpinnerAdapter(hint: String, items: List<String?>): NorsariaSpinnerAdapter =
    NorsariaSpinnerAdapter(this, android.R.layout.simple_spinner_item, listOf(hint) + items.drop(1).map { it ?: "" }, android.R.id.text1)
