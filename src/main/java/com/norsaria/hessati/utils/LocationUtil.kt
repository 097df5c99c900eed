/*
 * Provides location helpers: comparing coordinates after rounding, checking whether GPS or network
 * location is on, building and running directions requests, reverse geocoding a point to an
 * address line or country name, asking the user to turn on location settings, and fetching a URL
 * as text. The methods do not depend on each other, except that getDurationObservable builds its
 * URL with prepareUrl. The only shared state is latLngFormatter and the mutable
 * shortestPathPolyline.
 */
package com.norsaria.hessati.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.util.Log
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.DirectionModel
import io.reactivex.Observable
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Locale

object LocationUtil {

    const val LocationCode = 200
    const val MaxMapZoom = 20f
    const val MapZoom = 16f
    const val MinMapZoom = 8f

    /**
     * Keeps at most two decimal places, so it sets how coarse isSameLocation is. For example,
     * 24.1234 formats as "24.12" and 46.70 formats as "46.7".
     */
    private val latLngFormatter = DecimalFormat("0.##")
    /**
     * Nothing in this object reads or writes it, so callers decide when to set, replace or clear
     * it.
     */
    var shortestPathPolyline: Polyline? = null

    /**
     * Compares the rounded text of each axis. For example, (24.1234, 46.700) and (24.1249, 46.701)
     * give "24.12"/"46.7" on both sides, so the result is true. Points about 0.01 degree apart on
     * either axis give false.
     */
    fun isSameLocation(firstLocation: LatLng, secondLocation: LatLng): Boolean {
        return latLngFormatter.format(firstLocation.latitude) == latLngFormatter.format(secondLocation.latitude) &&
                latLngFormatter.format(firstLocation.longitude) == latLngFormatter.format(secondLocation.longitude)
    }

    /**
     * Calls exactly one callback, synchronously: succeed if either provider is enabled, canceled
     * otherwise. If a provider query throws, its flag stays false, so that provider counts as off.
     */
    fun check(context: Activity, succeed: () -> Unit, canceled: () -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false
        var network_enabled = false
        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ignored: Exception) {
        }
        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ignored: Exception) {
        }

        // A single enabled provider is enough. The check does not require GPS.
        val locationEnabled = gps_enabled || network_enabled

        if (!locationEnabled) {
            canceled()
        } else {
            succeed()
        }
    }

    /**
     * Appends "json?" directly to BaseApi.directionsUrl. Coordinates are written with Double's
     * default toString, and the API key comes from string resources.
     */
    private fun prepareUrl(context: Context, from: LatLng, to: LatLng): String {
        val key = context.resources.getString(R.string.googleApiKey)
        return BaseApi.directionsUrl + "json?" +
                "origin=${from.latitude},${from.longitude}" +
                "&destination=${to.latitude},${to.longitude}" +
                "&key=$key" +
                "&mode=d"
    }

    // get directions between two latlng.
    fun getDurationObservable(context: Context, from: LatLng, to: LatLng): Observable<DirectionModel> {
        // Each call creates a new accessor through Factory.create() and returns its Observable for
        // the prepared URL.
        return ApiService.Factory       // create api accessor
                .create().getDirectionsModel(prepareUrl(context, from, to))
    }

    /**
     * Returns null for a null point, a failed lookup or no match. The Geocoder uses the app
     * language from LocaleManager, or "en" when that is null. It asks for one result and returns
     * that result's first address line.
     */
    fun getAddress(context: Context, latLong: LatLng?): String? {
        if (latLong == null) return null

        val geocoder = Geocoder(context, Locale(LocaleManager.getLanguage(context) ?: "en"))
        var addresses: List<Address> = ArrayList()
        // An IOException from the geocoder backend is swallowed. The empty list then leads to a
        // null result.
        try {
            addresses = geocoder.getFromLocation(
                    latLong.latitude,
                    latLong.longitude, 1)
        } catch (e: IOException) {

        }
        if (addresses != null && addresses.isNotEmpty()) {
            return addresses[0].getAddressLine(0)
        }
        return null
    }

    fun getCountryName(context: Context, latLong: LatLng?): String? {
        if (latLong == null) return null

        // Uses a fixed US locale instead of the app language, so the country name does not change
        // with the user's language setting.
        val geocoder = Geocoder(context, Locale.US)
        var addresses: List<Address> = ArrayList()
        try {
            addresses = geocoder.getFromLocation(
                    latLong.latitude,
                    latLong.longitude, 1)
        } catch (e: IOException) {

        }
        if (addresses != null && addresses.isNotEmpty()) {
            return addresses[0].countryName
        }
        return null
    }

    /**
     * Builds a high-accuracy request and checks it against the device settings. The result arrives
     * asynchronously in the callback. When a resolution is required, a system dialog opens, and
     * its outcome is delivered to the activity's onActivityResult with locationCode (200 by
     * default).
     */
    fun displayLocationSettingsRequest(activity: Activity, locationCode: Int = LocationCode) {
        val googleApiClient = GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 10000
        // The fastest interval is half the normal interval: 10000 / 2 = 5000 ms.
        locationRequest.fastestInterval = (10000 / 2).toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        // Sets the settings request to always show the resolution dialog.
        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback { result ->
            val status = result.status
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> Log.i(ContentValues.TAG, "All location settings are satisfied.")
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    Log.i(ContentValues.TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ")

                    try {
                        // Throws SendIntentException if the resolution intent cannot be started.
                        // That exception is only logged.
                        status.startResolutionForResult(activity, locationCode)
                    } catch (e: IntentSender.SendIntentException) {
                        Log.i(ContentValues.TAG, "PendingIntent unable to execute request.")
                    }

                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE ->
                    // Location settings are inadequate, and cannot be fixed here. Dialog not created.
                    Log.i(ContentValues.TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.")
            }
        }
    }

    /**
     * Reads the whole response into one string; readLine drops the line breaks between lines. Any
     * exception inside the try block is caught and logged, leaving data as "", so callers must
     * treat an empty result as failure. Only the close call in finally can still throw an
     * IOException.
     */
    @Throws(IOException::class)
    fun downloadUrl(strUrl: String): String {
        var data = ""
        var iStream: InputStream? = null
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(strUrl)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection!!.connect()
            iStream = urlConnection.inputStream
            val br = BufferedReader(InputStreamReader(iStream!!))
            val sb = StringBuffer()
            var line: String? = br.readLine()
            while (line != null) {
                sb.append(line)
                line = br.readLine()
            }
            data = sb.toString()
            Log.d("downloadUrl", data)
            br.close()
        } catch (e: Exception) {
            Log.d("Exception", e.toString())
        } finally {
            // Runs on success and failure alike, so the stream is closed and the connection
            // released even after a partial read.
            iStream?.close()
            urlConnection?.disconnect()
        }
        return data
    }

}
