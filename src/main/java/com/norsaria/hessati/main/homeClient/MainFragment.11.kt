package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.MainReplay
import com.norsaria.hessati.api.model.AccountResult
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.createCustomMarker
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MainFragment : Fragment() {

    lateinit var mainActivity: MainActivity
    var mMarker: Marker? = null
    lateinit var model : NewOrderModel

    var user: UpdateAccountResult.Data.User? = null

    companion object {
        /**
         * Companion fields are shared by every MainFragment instance and live beyond any single
         * one.
         */
        var mMap: GoogleMap? = null
        var myCurrentOrder : HasOrderResult.Data.Order?=null
    }

    private fun getAccount2() {
        var err: AccountResult?
        var accountDisposable: Disposable? = null
        // The disposable is declared before assignment so both callbacks can dispose it after the
        // single response, success or error.
        accountDisposable = ApiService.create().getAccount().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({

                err = it
                if (err?.message.equals("success",true)) {
                    // A success whose result is exactly "successfully_loaded_the_debt" shows
                    // nothing; any other successful result shows the server message as a warning.
                    if(err!!.data?.result != "successfully_loaded_the_debt"){
                        showToast(
                            context = mainActivity,
                            text = err!!.message?:"",
                            toastType = ToastableType.Warning
                        )
                    }
                } else if (err!!.errors?.global == "token_invalid") {
                    // On an invalid token, the stored user state, token and user are cleared
                    // before navigating away, so the account screen starts with no saved session.
                    DatabaseHelper.getHelper(mainActivity!!).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(
                        context = mainActivity!!,
                        text = resources.getString(R.string.token_not_provided)
                    )
                    // finishAffinity runs before starting AccountActivity so Back cannot return to
                    // screens that relied on the cleared session.
                    mainActivity.finishAffinity()
                    mainActivity.startActivity(
                            Intent(
                                mainActivity,
                                AccountActivity::class.java
                            )
                        )
                    mainActivity.animateStart()
                } else {
                    showToast(
                        context = mainActivity!!,
                        text = mainActivity.resources.getString(R.string.someError)
                    )
                }
                accountDisposable?.dispose()
            },
                {
                    // Network or parse failures end in the same generic no-internet message,
                    // whatever the cause.
                    accountDisposable?.dispose()
                    showToast(
                        context = mainActivity!!,
                        text = mainActivity.resources.getString(R.string.noInternet)
                    )
                })
    }

    private fun repeatedPayment(moneyPaid : String ,payment_method_id : String, order_id:String){
        var replay : MainReplay?
        var paidDisposable2: Disposable? = null
        // A successful repeated_payment is followed by paidMoney, which records the amount against
        // order_id; order_id is only used in that second call.
        paidDisposable2 = ApiService.Factory.create().repeated_payment(
            moneyPaid = moneyPaid,
            payment_method_id = payment_method_id
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                replay = it
                if (replay?.message.equals("success",true)) {
                    paidMoney(moneyPaid = moneyPaid,order_id = order_id)
                }
                else if(replay!!.errors?.global == "failed_to_get_payment_status") {
                    showToast(
                        context = mainActivity,
                        text = mainActivity.resources.getString(R.string.failed_to_get_payment_status)
                    )
                }
                else if(replay!!.errors?.global == "failed_to_create_checkout") {
                    showToast(
                        context = mainActivity,
                        text = mainActivity.resources.getString(R.string.failed_to_get_payment_status)
                    )
                }
                else if(replay!!.errors?.global == "failed_to_create_the_payment") {
                    showToast(
                        context = mainActivity,
                        text = mainActivity.resources.getString(R.string.failed_to_get_payment_status)
                    )
                }
                else {
                    // Unrecognised errors show the raw global error code, or "Error" when it is
                    // absent.
                    showToast(
                        context = mainActivity,
                        text = replay?.errors?.global ?: "Error"
                    )
                }
                paidDisposable2?.dispose()
            },
                {
                    showToast(
                        context = mainActivity,
                        text = resources.getString(R.string.your_paid_falid)
                    )
                    paidDisposable2?.dispose()
                })
    }


    private fun paidMoney(moneyPaid : String, order_id:String){
        var replay : MainReplay?
        var paidDisposable: Disposable? = null
        // amount_status is always sent as "credit_card" here.
        paidDisposable = ApiService.Factory.create().paidMoney(
            order_id = order_id,
            amount = moneyPaid,
            amount_status = "credit_card"
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                replay = it
                // Only success and token_invalid give feedback; other errors and network failures
                // end silently.
                if (replay?.message.equals("success",true)) {

                    showToast(
                        context = mainActivity,
                        text = resources.getString(R.string.paid_successfully),
                        toastType = ToastableType.Success
                    )
                }
                else if (replay!!.errors?.global == "token_invalid") {
                    DatabaseHelper.getHelper(mainActivity!!).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(
                        context = mainActivity,
                        text = resources.getString(R.string.token_not_provided)
                    )
                    mainActivity.finishAffinity()
                    mainActivity.startActivity(
                        Intent(
                            mainActivity,
                            AccountActivity::class.java
                        )
                    )
                    mainActivity.animateStart()
                }
                paidDisposable?.dispose()
            },
                {
                    paidDisposable?.dispose()
                }
            )
    }

    /**
     * With isUpdateMyLocation false, the only visible effect is hiding the keyboard and, in the
     * no-country branch, the not-supported notice.
     */
    private fun checkLocationService(isUpdateMyLocation : Boolean = true){
        // Any Throwable thrown while this runs is swallowed, so the map is left unchanged and no
        // message is shown.
        try {

            mainActivity.hideKeyboard()
            if (LocationUtil.getCountryName(mainActivity, mMap?.cameraPosition?.target) != null){

                // While an order is active, the marker is not moved to the camera centre.
                if (isUpdateMyLocation && myCurrentOrder ==null ) {
                    // The camera target is read when the marker bitmap is ready, not when this is
                    // called, so it follows any camera movement in between.
                    mainActivity.createCustomMarker(user?.image?:"" ){ resource : Bitmap ->
                        mMap?.cameraPosition?.target?.let { target ->
                            mMarker?.remove()
                            mMarker = null

                            mMarker = mMap?.addMarker(
                                MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(resource)))
                                    .position(
                                        target
                                    )
                            )
                            mMarker?.isVisible = true
                            // The centred point is hidden once a real marker takes its place.
                            view!!.findViewById<ImageView>(R.id.black_centered_point).visibility = View.INVISIBLE

                        }
                    }
                }


            }
            else{
                // No country found for the camera target: hide the notice and place the marker with its address
                view!!.findViewById<TextView>(R.id.messageNotSupported).visibility = View.GONE
                if (isUpdateMyLocation) {

                    mainActivity.createCustomMarker(user?.image?:"" ){ resource : Bitmap ->
                        mMap?.cameraPosition?.target?.let { target ->
                            mMarker?.remove()
                            mMarker =  null
                            mMarker =  mMap?.addMarker(
                                MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(resource)))
                                    .position(
                                        target
                                    )
                            )

                            // The resolved address fills both the search box and the order model,
                            // so they stay in step.
                            val address =
                                LocationUtil.getAddress(
                                    mainActivity,
                                    target
                                )
                            view!!.findViewById<AutoCompleteTextView>(R.id.searchAddress).setText(address)
                            model.address = address

                            view!!.findViewById<ImageView>(R.id.black_centered_point).visibility = View.INVISIBLE
                            // Coordinates are stored as decimal strings, for example 24.7136
                            // becomes "24.7136".
                            model?.latitude = target.latitude.toString()
                            model?.longitude = target.longitude.toString()
                        }
                    }


                }
            }
        }
        catch (ex : Throwable){

        }

    }

    fun checkPermission() {
        checkPermission({ checkLocationService() })
    }

    /**
     * funResult runs only when both permissions are already granted; after a request it is not
     * called here, and the result arrives with request code 1002 by default.
     */
    private fun checkPermission(
        funResult : () -> Unit,
        code : Int = 1002
    ) {
        val requestPermission = ContextCompat.checkSelfPermission( mainActivity,android.Manifest.permission.ACCESS_FINE_LOCATION)
        val requestPermission2 = ContextCompat.checkSelfPermission( mainActivity,android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // Both fine and coarse location must be granted; either one alone triggers a request for
        // both.
        if (requestPermission == PackageManager.PERMISSION_GRANTED && requestPermission2 == PackageManager.PERMISSION_GRANTED
        ) {
            funResult()
        } else {
            ActivityCompat.requestPermissions(mainActivity,
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                code
            )
        }
    }

    fun checkPopPermission(funResult : () -> Unit){
        val requestPermission = ContextCompat.checkSelfPermission( mainActivity,android.Manifest.permission.ACCESS_FINE_LOCATION)
        val requestPermission2 = ContextCompat.checkSelfPermission( mainActivity,android.Manifest.permission.ACCESS_COARSE_LOCATION)
        if (requestPermission == PackageManager.PERMISSION_GRANTED && requestPermission2 == PackageManager.PERMISSION_GRANTED
        ) {
            funResult()
        } else {
            // Request code 1005 keeps this result apart from the 1002 request above.
            ActivityCompat.requestPermissions(mainActivity as MainActivity,
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                1005
            )
        }
    }
}
