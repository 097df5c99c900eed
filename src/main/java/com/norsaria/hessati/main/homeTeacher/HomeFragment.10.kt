package com.norsaria.hessati.main.homeTeacher

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.norsaria.hessati.LocationService
import com.norsaria.hessati.R
import com.norsaria.hessati.api.Socket
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.notificationList.NotificationListActivity
import com.norsaria.hessati.utils.ActivityUtil
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.NotificationUtil
import com.norsaria.hessati.utils.arabicToDecimal
import com.norsaria.hessati.utils.isServiceRunning
import com.norsaria.hessati.utils.showSnakbar

class HomeFragment : Fragment() {

    private lateinit var activity: HomeActivity
    private var mMapView: MapView? = null
    var startLocation = false
    private var lastOpenned: Marker? = null
    var userLocation: LatLng? = null
    var user: UpdateAccountResult.Data.User? = null

    /**
     * Splits a whole number of seconds into hours, minutes and seconds, shows them once as
     * HH:mm:ss, then starts a one-second countdown. For example, 3725 shows as 01:02:05. A null
     * value leaves the label and the timer unchanged.
     */
    private fun initDescendingTimerForArrival(timeInSeconds: Int?) {
        if (timeInSeconds == null)
            return
        val hours: Int
        val minutes: Int
        val seconds: Int
        if (timeInSeconds < 60) {
            hours = 0
            minutes = 0
            seconds = timeInSeconds
        } else if (timeInSeconds >= 3600) {
            hours = timeInSeconds / 3600
            minutes = (timeInSeconds % 3600) / 60
            seconds = timeInSeconds % 60
        } else {
            hours = 0
            minutes = timeInSeconds / 60
            seconds = timeInSeconds % 60
        }
        requireView().findViewById<TextView>(R.id.time_expected).text =
            (String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format(
                "%02d",
                seconds
            )).arabicToDecimal()

        // The runnable is built only once and kept in the companion object. Every instance of this
        // fragment therefore shares the same countdown.
        if (runnableCodeForDescendingTimer == null)
            runnableCodeForDescendingTimer = object : Runnable {
                override fun run() {
                    myCurrentOrder?.let {
                        if (it.teacher_arrive_time.isNullOrEmpty().not()) {
                            val currentTime = System.currentTimeMillis()
                            // The "T" date-time separator is replaced with a space before the
                            // value is handed to formatDateOrder.
                            val time = it.teacher_arrive_time?.replace("T", " ")
                            time?.let {
                                val teacherArriveTime = formatDateOrder(it).time
                                // Milliseconds left until arrival, truncated to whole seconds. The
                                // result is negative once the arrival time has passed.
                                val timeRemain = (teacherArriveTime - currentTime).div(1000).toInt()
                                val hours: Int
                                val minutes: Int
                                val seconds: Int
                                when {
                                    timeRemain < 60 -> {
                                        hours = 0
                                        minutes = 0
                                        seconds = timeRemain
                                    }
                                    timeRemain >= 3600 -> {
                                        hours = timeRemain / 3600
                                        minutes = ((timeRemain % 3600) / 60)
                                        seconds = timeRemain % 60
                                    }
                                    else -> {
                                        hours = 0
                                        minutes = timeRemain / 60
                                        seconds = timeRemain % 60
                                    }
                                }
                                // Once an hour or more remains, seconds are dropped. For example,
                                // 3725 seconds reads as "1 hour و 2 minute".
                                val diff = when {
                                    hours > 0 -> "${hours.toString().arabicToDecimal()} ${resources.getString(R.string.hour)} و ${minutes.toString()
                                        .arabicToDecimal()} ${resources.getString(R.string.minute)}"
                                    minutes > 0 -> "${minutes.toString().arabicToDecimal()} ${resources.getString(R.string.minute)}"
                                    seconds > 0 -> "${seconds.toString().arabicToDecimal()} ${resources.getString(R.string.second)}"
                                    else -> "00:00:00".arabicToDecimal()
                                }
                                if (hours == 0 && minutes == 0 && seconds == 0)
                                    stopDescendingTimer()
                                requireView().findViewById<TextView>(R.id.time_expected).text =
                                    "باقي على الوصول $diff".arabicToDecimal()
                            }
                        }
                    }
                    // The runnable re-posts itself, so it keeps ticking every second until the
                    // handler's callbacks are removed.
                    descendingTimerHandler.postDelayed(this, 1000)
                }
            }
        // Clearing the handler first keeps a repeated call from running two countdown chains at
        // once.
        descendingTimerHandler.removeCallbacksAndMessages(null)
        descendingTimerHandler.postDelayed(runnableCodeForDescendingTimer!!, 1000)
    }

    /**
     * Slides the marker from its current position to finalPosition over 3000 ms, with a frame
     * every 16 ms (about 60 per second). The tag holds the destination while the marker is still
     * moving.
     */
    private fun moveMarker(myMarker: Marker, finalPosition: LatLng) {
        val startPosition = myMarker.position
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val interpolator: Interpolator = AccelerateDecelerateInterpolator()
        val durationInMs = 3000.0f
        var hideMarker: Boolean = false
        // Declared as a nullable var so the runnable can post itself again from inside run().
        var runnable: Runnable? = null
        runnable = object : Runnable {
            override fun run() {
                val elapsed: Long = SystemClock.uptimeMillis() - start
                // Progress runs from 0 to 1 over the duration and is eased by the interpolator.
                // Latitude and longitude are blended linearly with that progress.
                val t = interpolator.getInterpolation(elapsed.div(durationInMs))
                val lng = t * finalPosition.longitude + (1 - t) * startPosition.longitude
                val lat = t * finalPosition.latitude + (1 - t) * startPosition.latitude
                val toPosition = LatLng(lat, lng)
                myMarker.position = toPosition
                myMarker.tag = finalPosition
                myMarker.showInfoWindow()
                if (t < 1.0) {
                    handler.postDelayed(runnable!!, 16)
                } else {
                    if (hideMarker) {
                        myMarker.isVisible = false
                    } else {
                        myMarker.isVisible = true
                    }
                }
            }

        }
        handler.post { runnable?.run() }
    }

    fun checkPermission() {
        checkPermission({ enabledLocation() })
    }

    fun checkMapPermission(funResult: () -> Unit) {
        checkPermission({ enabledMapLocation(funResult) }, 1003)
    }

    // 1002 asks for the location service, 1003 for the map
    private fun checkPermission(funResult: () -> Unit, code: Int = 1002) {
        val isGranted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val isGranted2 = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (isGranted && isGranted2) {
            funResult()
        } else {
            // From Android 10 (Q), background location is a separate permission, so it is added to
            // the request there.
            val permissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            }else{
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }
            ActivityUtil.showBackgroundPermissionDialog(
                activity,
                requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    code
                )
            }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Everything requested must be granted. A single denial shows a snackbar whose action asks
        // again.
        if (requestCode == 1002 || requestCode == 1003) {
            if (grantResults.isNotEmpty()) {
                if (grantResults.find { r ->
                        r != PackageManager.PERMISSION_GRANTED
                    } == null) {
                    when (requestCode) {
                        1003 -> checkMapPermission { initMapWithPermission() }
                        1002 -> checkPermission()
                    }
                } else {
                    activity.showSnakbar(
                        requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id,
                        resources.getString(R.string.thisPermissionIsReq),
                        onAction = {
                            when (requestCode) {
                                1003 -> checkMapPermission { checkLocationService(true) }
                                1002 -> checkPermission()
                            }
                        }
                    )
                }
            } else {
                activity.showSnakbar(
                    requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id,
                    resources.getString(R.string.thisPermissionIsReq),
                    onAction = {
                        when (requestCode) {
                            1003 -> checkMapPermission { enabledLocation() }
                            1002 -> checkPermission()
                        }
                    }
                )
            }
        }
    }

    /**
     * Starts LocationService only once for each time startLocation is set, then centres the camera
     * on userLocation at zoom 16. Any failure is only logged.
     */
    fun enabledLocation() {
        try {
            if (startLocation) {
                activity.startService(Intent(activity, LocationService::class.java))
                startLocation = false
            }
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 16f))
        } catch (e: Throwable) {
            Log.e("Throwable", e.toString())
        }
    }

    fun enabledMapLocation(funResult: () -> Unit) {
        funResult()
    }

    private fun initViews() {
        requireView().findViewById<CardView>(R.id.currentLocation).setOnClickListener {
            userLocation?.let { mLatLng ->
                moveCameraToLocation(mLatLng)
            }
        }

        requireView().findViewById<ImageView>(R.id.menu).setOnClickListener {
            activity.getSideData()
            activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }

        requireView().findViewById<ImageView>(R.id.my_notification).setOnClickListener {
            activity.startActivity(
                Intent(
                    activity,
                    NotificationListActivity::class.java
                )
            )
            // The unread count is reset only in the in-memory user, and the badge is hidden as
            // soon as the list is opened.
            user?.let {
                it.new_notifications = "0"
            }
            requireView().findViewById<CardView>(R.id.card_notification).visibility = View.GONE
        }
    }

    /**
     * Marks the user state "0" in the local database, then stops the service, removes notification
     * 0 and disconnects the socket.
     */
    fun stopLocationService() {
        user?.user_id?.let { user_id ->
            DatabaseHelper.getHelper(activity).updateUserState(user_id, "0")
        }
        activity.stopService(
            Intent(
                activity,
                LocationService::class.java
            )
        )
        NotificationUtil.remove(activity, 0)
        Socket.staticDisconnect()

    }

    fun startLocationService() {
        // Asks for permissions, and through them starts the service, only when the service is not
        // running and the user is online ("1").
        if (!isServiceRunning(activity, LocationService::class.java) && user?.online == "1")
            checkPermission()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Codes 200 and 251 retry the service permission flow, and 252 retries the map flow. A
        // cancel offers a snackbar that lets the user retry.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            checkPermission()
        } else if (requestCode == 200 && resultCode == Activity.RESULT_CANCELED) {
            activity.showSnakbar(
                requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id,
                resources.getString(R.string.thisPermissionIsReq),
                onAction = {
                    requireView().findViewById<CardView>(R.id.currentLocation)
                        .performClick()
                }
            )
        } else if (requestCode == 251 && resultCode == Activity.RESULT_OK) {
            checkPermission()
        } else if (requestCode == 251 && resultCode == Activity.RESULT_CANCELED) {
            activity.showSnakbar(
                requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id,
                resources.getString(R.string.thisPermissionIsReq),
                onAction = {
                    checkPermission()
                }
            )
        } else if (requestCode == 252 && resultCode == Activity.RESULT_OK) {
            checkMapPermission {
                initMapWithPermission()
            }
        } else if (requestCode == 252 && resultCode == Activity.RESULT_CANCELED) {
            activity.showSnakbar(
                requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id,
                resources.getString(R.string.thisPermissionIsReq),
                onAction = {
                    checkMapPermission { initMap(requireView(), null) }
                }
            )
        }
    }

    private fun checkLocationService(isUpdateMyLocation: Boolean = true) {
        try {
            // The country is looked up for the camera target. Any exception is swallowed, and the
            // label is changed only when the lookup returns null.
            val countryName = LocationUtil.getCountryName(activity, mMap?.cameraPosition?.target)
            if (countryName == null) {
                requireView().findViewById<TextView>(R.id.messageNotSupported).visibility =
                    View.GONE
            }
        } catch (e: Throwable) {
        }
    }

    fun getLastOpenned(): Marker? {
        return lastOpenned
    }

    fun setLastOpenned(marker: Marker?) {
        lastOpenned = marker

    }

    @SuppressLint("MissingPermission")
    private fun initMap(view: View, savedInstanceState: Bundle?) {
        checkMapPermission { initMapWithPermission() }

    }

    /**
     * A MapView that is not hosted in a MapFragment must be driven through its lifecycle by hand.
     * onCreate and onResume are called here before the map is requested, and onResume and onPause
     * below keep it in step.
     */
    fun initMapWithPermission() {
        mMapView = requireView().findViewById(R.id.map)
        mMapView?.let { mGoogleMap ->
            mGoogleMap.onCreate(null)
            mGoogleMap.onResume()
            mGoogleMap.getMapAsync { googleMap ->
                checkLocationService(true)
            }
        }
    }

    /**
     * Companion state is static, so it outlives any single fragment view. The Handler is bound to
     * the looper of the thread that first touches this companion.
     */
    companion object {
        var mMap: GoogleMap? = null
        val descendingTimerHandler = Handler()
        var runnableCodeForDescendingTimer: Runnable? = null
        var myCurrentOrder: HasOrderResult.Data.Order? = null
        fun stopDescendingTimer() {
            descendingTimerHandler.removeCallbacksAndMessages(null)
        }

        fun clearAllMarkers() {
            mMap?.clear()
        }
    }

    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
        getUserData()
        // The route is redrawn only while there is a current order. A missing coordinate falls
        // back to 0.0.
        myCurrentOrder?.let {
            calcTimeByDirection()
            val user = DatabaseHelper(activity).getLocalUser()
            drawLineLocation(
                from_shortest = LatLng(user?.latLocation ?: 0.0, user?.longLocation ?: 0.0),
                to_shortest = LatLng(
                    myCurrentOrder?.latitude?.toDouble() ?: 0.0,
                    myCurrentOrder?.longitude?.toDouble() ?: 0.0
                )
            )
        }
    }

    override fun onPause() {
        super.onPause()
        mMapView?.onPause()
        // Stops the countdown so it does not keep updating the view while the fragment is paused.
        descendingTimerHandler.removeCallbacksAndMessages(null)
    }

}
