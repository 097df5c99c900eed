/*
 * Reacts to device location updates. Each position that differs from the last one is saved to the
 * local database, broadcast as a "changeLocation" event to EventsBroadcastReceiver, and sent over
 * a Socket built from the running LocationService. The last position lives in the companion
 * object, so every listener instance shares it within the process. When the gps provider is
 * disabled, the listener shows a GPS-off notification through the service.
 */
package com.norsaria.hessati

import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.norsaria.hessati.api.Socket
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.getUser
import java.net.InetAddress

class MyLocationListener : LocationListener {
    companion object {

        /**
         * Null until the first update, so the first fix never matches it and is always processed.
         */
        var lastLocation: LatLng? = null
        var locationNew: LatLng? = null
        var firstNotify = false
    }

    override fun onLocationChanged(location: Location) {
        try {
            Log.i("Hessati result : ", "socket connect bg : ")

            locationNew = LatLng(
                location.latitude,
                location.longitude
            )

            // Skip when the position has not changed
            if (lastLocation?.latitude == locationNew?.latitude && lastLocation?.longitude == locationNew?.longitude) {
                return
            }
            Log.i("databaseupdated","ran");
            Log.i("databaseupdated", "old loc: "+lastLocation+"      new loc: "+location);
            // Updated before the database write and network calls, so if any of them throws, the
            // same position is treated as already handled on the next update.
            lastLocation = locationNew;

            DatabaseHelper(App.appContext).addChangeUserLocation(LocationService.currentUserId,lastLocation!!.latitude,lastLocation!!.longitude)



            Log.i("Hessati result : ", "onLocationChanged")
            // The broadcast and socket steps run only while LocationService.service is set; the
            // database write above happens even without it.
            LocationService.service?.apply {
                Log.i("Hessati result : ", "notify ui")
                if (applicationContext != null) {
                    Intent(applicationContext, EventsBroadcastReceiver::class.java).also { i ->
                        i.action = "changeLocation"
                        i.putExtra("data", Gson().toJson(locationNew))
                        applicationContext.sendBroadcast(i)
                        Log.i("Hessati result : ", "notify users - successfully")
                    }

                }

                Log.i("Hessati result : ", "store location for opened orders")
                com.norsaria.hessati.utils.getUser()

                Log.i("Hessati result : ", "notify users")
                val socket = Socket(this)
                socket.provider_notify_user(locationNew!!)
                Log.i("Hessati result : ", "provider_notify_user : ${location}")

                locationNew?.apply {


                    socket.move(this)
                }
            }


        } catch (e: Throwable) {
            // Catching Throwable keeps any failure from these steps inside the callback, where it
            // is only logged.
            Log.e("Hessati error : ", Gson().toJson(e))

        }


    }

    fun isInternetAvailable(funResult: () -> Unit) {
        try {
            // The callback runs whenever the name lookup returns; if the lookup throws, the
            // exception is swallowed and the callback is skipped.
            if (!InetAddress.getByName("google.com").equals(""))
                funResult()
        } catch (e: Exception) {

        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        Log.i("onStatusChanged : ", provider!!)
    }

    override fun onProviderEnabled(provider: String) {
        Log.i("onProviderEnabled : ", provider)
    }

    override fun onProviderDisabled(provider: String) {
        Log.i("test20", provider)
        // Only the "gps" provider triggers the notification, and only while the service is
        // running.
        if (provider == "gps") {
            LocationService.service?.apply {
                showGpsOffNotification()
            }
        }
    }


}
