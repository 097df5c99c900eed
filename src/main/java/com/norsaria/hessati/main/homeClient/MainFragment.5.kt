package com.norsaria.hessati.main.homeClient

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showSnakbar
import java.util.Locale

class MainFragment:Fragment(){

    companion object{
        /**
         * Kept in the companion object, so every MainFragment instance and the map callbacks share
         * one map reference.
         */
        var mMap:GoogleMap?=null
    }


    private lateinit var mMarkers: List<Marker>
    private var centeredLocation:LatLng?=null

    private lateinit var mainActivity: MainActivity
    private lateinit var model: NewOrderModel

    /**
     * Bound to the looper of the thread that creates the fragment. The teacher animation frames
     * are posted here.
     */
    val handler = Handler()


    private fun showSelectLocationDialog() {
        val dialog = AlertDialog.Builder(mainActivity, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_select_location, null)
        dialog.setView(dialogView)
        val alertDialog = dialog.create()

        // A null coordinate in the model falls back to 0.0.
        centeredLocation = LatLng(model.latitude?.toDouble() ?: 0.0, model.longitude?.toDouble() ?: 0.0)


        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, false, alertDialog)
        }

        dialogView.findViewById<Button>(R.id.ok).setOnClickListener {
            try {
                centeredLocation?.let {
                    model.latitude = it.latitude.toString()
                    model.longitude = it.longitude.toString()
                }

                val gcd = Geocoder(mainActivity, Locale.getDefault())
                // Latitude and longitude are written to the model before this lookup. If the
                // lookup fails or returns an empty list, the exception is swallowed, the new
                // coordinates are kept and the old address stays.
                val addresses: List<Address> = gcd.getFromLocation(centeredLocation?.latitude ?: 0.0, centeredLocation?.longitude ?: 0.0, 1)

                val address = addresses[0].getAddressLine(0)

                requireView().findViewById<AutoCompleteTextView>(R.id.searchAddress).setText(address)
                model.address = address
                model.city_id = addresses[0].locality
                // A null locality falls back to adminArea, so city_id can hold a region name
                // instead of a city.
                model.city_id?: run { model.city_id = addresses[0].adminArea }
            }catch (t:Throwable){
                //ignore
            }
            // Runs whether or not the geocoding succeeded, so OK always closes the dialog.
            requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, false, alertDialog)
        }

        fun prepareMap(view: MapView?) {
            view?.apply {

                // A MapView inside a dialog gets no lifecycle calls from the fragment, so onCreate
                // and onResume are forwarded by hand before the map is requested.
                onCreate(null)

                onResume()

                getMapAsync(SelectLocationMapCallback(this@MainFragment))

            }
        }

        prepareMap(dialogView.findViewById(R.id.map))

        alertDialog.setOnShowListener {
            requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, true, null)
        }
        alertDialog.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (alertDialog != null) {
                    requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, false, alertDialog)
                }
                // Consuming the back key stops the default dismiss, so the dialog always closes
                // through the reveal animation.
                return@OnKeyListener true
            }
            false
        })
        // Must stay before show(), because window features cannot be requested once the dialog
        // content is installed.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }

        try {
            // BadTokenException is thrown when the activity window is already gone. In that case
            // the dialog is simply not shown.
            alertDialog.show()
        }catch (ignore:WindowManager.BadTokenException){}

    }

    /**
     * Camera and location work is moved onto the UI thread, so this may be called from any thread.
     * Zoom is fixed at 16.
     */
    private fun moveCameraToLocation(location: LatLng, isUpdateMyLocation: Boolean = true) {
        mainActivity.runOnUiThread {
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16f))
            checkLocationService(isUpdateMyLocation)
        }
    }

    override fun onStart() {
        super.onStart()
        hasOrder()
    }

    internal fun moveTeacher(marker: Marker?, finalPosition: LatLng){

        val startPosition = marker?.position
        val startTime = SystemClock.uptimeMillis()
        val duration = 3000

        var hideMarker = false

        // Declared first and assigned afterwards so the object can re-post itself.
        var runnable: Runnable? = null

        // Linear movement from the start to the final position, re-posted every 16 ms until done
        runnable = object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - startTime
                // Linear progress over 3000 ms. For example, at 750 ms t = 0.25, so the marker
                // sits a quarter of the way from start to final.
                val t = elapsed / duration.toFloat()
                // With a null marker there is no start position and nothing moves, but frames keep
                // being posted until t reaches 1.
                startPosition?.let {
                    val lng = t * finalPosition.longitude + (1 - t) * startPosition.longitude
                    val lat = t * finalPosition.latitude + (1 - t) * startPosition.latitude
                    val latLng = LatLng(lat, lng)

                    marker?.position = latLng
                }

                if (t < 1) {
                    runnable?.let { handler.postDelayed(it, 16) }
                } else {
                    marker?.isVisible = !hideMarker
                }
            }
        }

        handler.post(MoveTeacherStarter(runnable))
    }

    internal fun addTeacher(id: String, finalPosition: LatLng, teacherProfileImage: String) {
        try {
            mainActivity.runOnUiThread(AddTeacherAction(this, teacherProfileImage, finalPosition, id))
        }catch (ignore:Exception){}
    }

    internal fun removeTeacher(id: String) {
        // mMarkers must be initialised before this is called. Every marker titled with the id is
        // hidden, not removed from the map.
        mMarkers.forEach { marker ->
            if (marker?.title == id){
                marker?.let {
                    it.isVisible = false
                }
            }
        }
    }

    private fun moveMarker(myMarker: Marker, finalPosition: LatLng){
        val startPosition = myMarker.position

        // The model and search field take the final position at once, before the marker has
        // finished moving.
        val address = LocationUtil.getAddress(mainActivity, finalPosition)
        requireView().findViewById<AutoCompleteTextView>(R.id.searchAddress).setText(address)
        model.address = address
        model.latitude = finalPosition.latitude.toString()
        model.longitude = finalPosition.longitude.toString()

        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val duration = 3000
        val interpolator: Interpolator = AccelerateDecelerateInterpolator()

        var hideMarker = false

        var runnable: Runnable? = null
        runnable = object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                val fraction = elapsed / duration.toFloat()
                // The loop stops on the raw fraction while the position uses the eased value. At
                // 750 ms, fraction 0.25 gives t ≈ 0.146, so the marker starts slowly.
                val t = interpolator.getInterpolation(fraction)
                val lng = t * finalPosition.longitude + (1 - t) * startPosition.longitude
                val lat = t * finalPosition.latitude + (1 - t) * startPosition.latitude
                myMarker.position = LatLng(lat, lng)

                if (fraction < 1) {
                    runnable?.let { handler.postDelayed(it, 16) }
                } else {
                    myMarker.isVisible = !hideMarker
                }
            }
        }

        handler.post(MoveMarkerStarter(runnable))
    }

    private fun showRequestPermissionDialog(funResult: () -> Unit){
        val dialog = AlertDialog.Builder(mainActivity, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_request_permission, null)
        dialog.setView(dialogView)
        val alertDialog = dialog.create()

        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }

        centeredLocation = LatLng(model.latitude?.toDouble() ?: 0.0, model.longitude?.toDouble() ?: 0.0)

        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, false, alertDialog)
        }

        dialogView.findViewById<Button>(R.id.retry).setOnClickListener {
            funResult()
            requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, false, alertDialog)
        }

        alertDialog.setOnShowListener {
            requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, true, null)
        }
        alertDialog.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (alertDialog != null) {
                    requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, false, alertDialog)
                }
                return@OnKeyListener true
            }
            false
        })

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }

        try {
            alertDialog.show()
        }catch (ignore:WindowManager.BadTokenException){}
    }

    internal fun checkMapPermission(funResult: () -> Unit) {
        // This request code must match the 1002/1003 branch in onRequestPermissionsResult.
        checkPermission(CheckMapPermissionCallback(this, funResult), 1003)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            1002, 1003 ->{
                // An empty grantResults array means the request was interrupted. That case gets
                // the retry snackbar rather than the denied one.
                grantResults.takeIf { it.isNotEmpty() }?.let { f ->
                    f.firstOrNull{
                        it != PackageManager.PERMISSION_GRANTED
                    }?.let {
                        mainActivity.showSnakbar(
                            requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id,
                            resources.getString(R.string.thisPermissionIsReq),
                            mListener = PermissionSnackbarAction(
                                this,
                                requestCode
                            )
                        )
                    }?: run {
                        // Once all permissions are granted, 1003 re-checks the map permission
                        // before building the map, and 1002 runs the general permission check
                        // again.
                        if (requestCode == 1003){
                            checkMapPermission { initMapWithPermission() }
                        }else{
                            checkPermission()
                        }
                    }
                }?: run {
                    mainActivity.showSnakbar(
                        requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id,
                        resources.getString(R.string.thisPermissionIsReq),
                        mListener = PermissionSnackbarRetry(this, requestCode)
                    )
                }
            }
            1005 ->{
                // For 1005, a denial offers a retry dialog, an interrupted request offers a
                // dismiss-only dialog, and a full grant goes on to the location check.
                grantResults.takeIf { it.isNotEmpty() }?.let { f ->
                    f.firstOrNull{
                        it != PackageManager.PERMISSION_GRANTED
                    }?.let {
                        showRequestPermissionDialog(PermissionRequestRetry(this@MainFragment))

                    }?: run { applyIfLocationEnabled() }
                }?: run { showRequestPermissionDialog(PermissionRequestDismiss(this)) }
            }
        }
    }

}
