/*
 * Runs as a started, unbindable foreground service that passes GPS fixes to one listener. onCreate
 * records the instance and the saved user's id in the companion and shows the ongoing
 * notification. It then either stops itself when fine location is not granted or subscribes to GPS
 * updates. onDestroy undoes these steps. The companion fields are process-wide, so other code can
 * read them to see whether tracking runs and for whom.
 */
package com.norsaria.hessati

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.norsaria.hessati.splash.SplashActivity
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.NotificationUtil
import com.orhanobut.hawk.Hawk

/**
 * Tracks an online teacher in the background. While it runs, every GPS fix goes to
 * MyLocationListener (local database, changeLocation broadcast, socket move), and a foreground
 * notification (id 0, which the callers remove after stopping the service) is shown. When GPS is
 * off, showGpsOffNotification asks the user to turn it on.
 */
class LocationService : Service() {

    companion object {
        /** The running instance, null when the service is not running. */
        var service: LocationService? = null

        /** The user whose position is stored, taken from the saved user when the service starts. */
        var currentUserId: String? = null

        /**
         * Passed as requestLocationUpdates' minimum time and minimum distance, so fixes come no
         * faster than every 3 s and only after a move of about 5 m.
         */
        private const val MIN_TIME_MS = 3000L
        private const val MIN_DISTANCE_M = 5f
    }

    /**
     * Kept as a field so onDestroy removes exactly the listener object that onCreate registered.
     */
    private val locationListener = MyLocationListener()
    /**
     * Stays null when onCreate stops early for lack of permission, so the calls in onDestroy are
     * skipped.
     */
    private var locationManager: LocationManager? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set before the permission check, so the companion points here even on the early-stop
        // path until onDestroy clears it.
        service = this
        currentUserId = com.norsaria.hessati.utils.getUser()?.user_id

        // Any stored language other than "en" gives the Arabic text, including the "ar" default
        // used when nothing is saved.
        val english = Hawk.get("Lang", "ar") == "en"
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, SplashActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The notification is shown before the permission check, so a service that stops at once
        // still passes through the foreground state.
        startForeground(
            0, NotificationUtil.getNormalForeground(
                this,
                0,
                applicationInfo.loadLabel(packageManager).toString(),
                if (english) "Your location is being shared to receive lessons" else "يتم تحديث موقعك لاستقبال الطلبات",
                null,
                false,
                openApp
            )
        )

        // The teacher home starts the service only after the location permission was granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("LocationService", "no location permission")
            stopSelf()
            return
        }
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager?.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, locationListener
        )
        // GPS state is read only here, at creation; this file does not react when GPS is turned
        // off later.
        if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
            showGpsOffNotification()
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, which runs onCreate
     * again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Updates are removed first, before the foreground state and the companion reference are
        // cleared.
        locationManager?.removeUpdates(locationListener)
        stopForeground(true)
        service = null
        super.onDestroy()
    }

    /**
     * GPS is off: shows the permission notification, which opens the location settings.
     */
    fun showGpsOffNotification() {
        val settings = PendingIntent.getActivity(
            this, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_UPDATE_CURRENT
        )
        NotificationUtil.showPermissionNotification(this, settings)
    }
}
