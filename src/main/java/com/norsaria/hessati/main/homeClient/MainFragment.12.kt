package com.norsaria.hessati.main.homeClient

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import co.chatsdk.message.audio.AudioMessageModule
import co.omarhaj.core.session.ChatSDK
import co.omarhaj.core.session.Configuration
import co.omarhaj.core.types.AccountDetails
import co.omarhaj.core.utils.DisposableList
import co.omarhaj.firebase.FirebaseNetworkAdapter
import co.omarhaj.firebase.file_storage.FirebaseFileStorageModule
import co.omarhaj.profile.pictures.ProfilePicturesModule
import co.omarhaj.ui.manager.BaseInterfaceAdapter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.norsaria.hessati.Constants
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.SocketClient
import com.norsaria.hessati.api.model.PaymentBrands
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.util.concurrent.TimeUnit

class MainFragment : Fragment() {


    private lateinit var mainActivity: MainActivity
    private var userDisposable: Disposable? = null
    private fun getUserData() {
        userDisposable = ApiService
            .Factory
            .create()
            .getUserData()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                { result ->

                    if(result?.message.equals("success",true)){
                        saveUser(result?.data?.user)
                        initUser()

                        var totalNotifications = 0
                        totalNotifications = result?.data?.user?.new_notifications?.toInt()?:0
                        if(totalNotifications > 0){
                            requireView().findViewById<CardView>(R.id.card_notification).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.notification_number).text = result?.data?.user?.new_notifications

                        }

                    }else {
                        if (result?.errors?.global == "token_invalid") {
                            DatabaseHelper.getHelper(getMainActivity())
                                .deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            getMainActivity().showToast(resources.getString(R.string.token_not_provided))
                            getMainActivity().finishAffinity()
                            getMainActivity().startActivity(Intent(getMainActivity(), AccountActivity::class.java))
                            animateStart(getMainActivity())
                        }
                    }

                    // comepleted
                    userDisposable?.dispose()
                },
                {
                    // comepleted
                    userDisposable?.dispose()
                }
            )
    }
    var lastOpenned: Marker? = null
    private var createOrderDisposable: Disposable? = null
    var disposable2: Disposable? = null
    private var PaidSuccessfullyDisposable: Disposable? = null
    private var getBillDisposable: Disposable? = null
    private var OrderCancelDisposable: Disposable? = null
    private var provider_start_orderDisposable: Disposable? = null
    private var SerivceProviderAcceptedDisposable: Disposable? = null
    private var no_provider_in_your_placeDisposable: Disposable? = null
    private var SerivceSerivceDeliveredDisposable: Disposable? = null
    private var SerivceFinishedDisposable: Disposable? = null
    private var ComplaintHasArisenDisposable: Disposable? = null
    private var provider_end_orderDisposable: Disposable? = null
    private var couponsDisposable: Disposable? = null
    private var order_has_been_cancelled_by_adminDisposable: Disposable? = null
    private var event_order_was_canceled_disposable: Disposable? = null
    private var updateScreenDisposable: Disposable? = null

    private var mMapView: MapView? = null

    var firstCurrentLocation = false

    var user : UpdateAccountResult.Data.User ? = null

    private var authenticating = false

    var mSocket: SocketClient? = null

    val descendingTimerHandler = Handler()

    var data2: MutableList<PaymentBrands.Data.PaymentBrand>? = ArrayList()

    private var mNetworkStateReceiver: BroadcastReceiver? = null

    private val disposableList = DisposableList()


    private fun initMap(view: View, savedInstanceState: Bundle?) {

        checkMapPermission {
            initMapWithPermission()
        }
    }


    inner class InitMapWithPermissionCallback : OnMapReadyCallback {

        private lateinit var parent: MainFragment
        constructor(fragment: MainFragment){
            this.parent = fragment
        }

        override fun onMapReady(googleMap: GoogleMap) {
            Dexter.withActivity(getMainActivity())
                .withPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        // check if all permissions are granted
                        if (report!!.areAllPermissionsGranted()) {
                            googleMap.isMyLocationEnabled = true
                            googleMap.setOnMapClickListener {
                                hideKeyboard(getMainActivity())
                            }

                            googleMap.setOnMyLocationButtonClickListener {
                                hideKeyboard(getMainActivity())
                                false
                            }
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permissions: List<PermissionRequest?>?,
                        token: PermissionToken?
                    ) {
                        token!!.continuePermissionRequest()
                    }
                })
                .withErrorListener {
                }
                .onSameThread()
                .check()
            MapsInitializer.initialize(getMainActivity())
            googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
            var currentLatLng: LatLng? = null
            val provider1 = LocationProvider(getMainActivity())
            val flp = provider1.turnGPSOn { b, l_latLng ->
                if(b){
                    CustomLocationProvider(getMainActivity()).getLastAvailableLocation { isSuccess, location ->
                        if(isSuccess){
                            getMainActivity().runOnUiThread {
                                currentLatLng = LatLng(location!!.latitude.toString().toDouble(),location!!.longitude.toString().toDouble())
                                googleMap.addMarker(MarkerOptions().position(currentLatLng!!).title("موقعك في الخريطة").snippet(getMainActivity().getLocationName(currentLatLng)).draggable(false).visible(true).zIndex(1.0f).flat(false))?.showInfoWindow()
                                if(firstCurrentLocation){
                                    firstCurrentLocation = false
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng!!, 16f), 900, null)
                                }

                            }
                        }

                    }
                }
            }

            flp?.let { a ->
                a?.getCurrentLocation({ obj: Location ->

                    getMainActivity().runOnUiThread {
                        currentLatLng = LatLng(obj.latitude, obj.longitude)
                        googleMap.addMarker(MarkerOptions().position(currentLatLng!!).title("موقعك في الخريطة").snippet(getMainActivity().getLocationName(currentLatLng)).draggable(false).visible(true).zIndex(1.0f).flat(false))?.showInfoWindow()
                        if(firstCurrentLocation){
                            firstCurrentLocation = false
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng!!, 16f), 900, null)
                        }else{
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLatLng!!), 900, null)
                        }

                    }
                },object : com.mahfa.dnswitch.AsyncTask<Any?, Any?> {
                    override fun execute(o: Any?) {
                        if(o!=null){
                            val l = o as Location
                            if(l!=null){
                                getMainActivity().runOnUiThread {
                                    currentLatLng = LatLng(l.latitude.toString().toDouble(),l.longitude.toString().toDouble())
                                    googleMap.addMarker(MarkerOptions().position(currentLatLng!!).title("موقعك في الخريطة").snippet(getMainActivity().getLocationName(currentLatLng)).draggable(false).visible(true).zIndex(1.0f).flat(false))?.showInfoWindow()
                                    if(firstCurrentLocation){
                                        flp?.setUpdatesThrottleTime(30000)
                                        firstCurrentLocation = false
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng!!, 16f), 900, null)
                                    }
                                }
                            }
                        }

                    }
                })

            }
        }
    }

    fun initMapWithPermission() {
        mMapView = requireView().findViewById<MapView?>(R.id.map)
        mMapView?.onCreate(null)
        mMapView?.onResume()
        mMapView?.getMapAsync(InitMapWithPermissionCallback(this));
    }

    override fun onResume() {
        super.onResume()
        firstCurrentLocation = true
        mMapView?.onResume()
        getUserData()
    }
    private fun getPaymentBrands() {
        mainActivity.showLoading()
        hideKeyboard(mainActivity)
        disposable2 = ApiService.Factory.create().paymentBrands()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                { result ->

                    if(result?.message == "success"){
                        data2?.addAll(result.data?.payment_brands ?: arrayListOf())
                    }else{
                        if (result?.errors?.global == "token_invalid"){
                            DatabaseHelper.getHelper(getMainActivity()).deleteUserState()
                            Hawk.put("Token",null)
                            Hawk.put("User",null)
                            getMainActivity().showToast(resources.getString(R.string.token_not_provided))
                            getMainActivity().finishAffinity()
                            getMainActivity().startActivity(Intent(getMainActivity(),AccountActivity::class.java))
                            animateStart(getMainActivity())
                        }else{
                            getMainActivity().showToast(resources.getString(R.string.someError))
                        }
                    }

                    // comepleted
                    disposable2?.dispose()
                    dissmisLoading(getMainActivity())

                },
                { t ->
                    // comepleted
                    disposable2?.dispose()
                    dissmisLoading(getMainActivity())
                    Log.e("Throwable",t.toString())
                }
            )
    }


    private fun customerPaid(payment_amount_due:String){
        Constants.Config.PAYMENT_BRANDS = setOf("VISA","MASTER","MADA","STC_PAY")
        try{
            mainActivity.runOnUiThread(object : Runnable {

                override fun run() {
                    mainActivity.clearCheckoutId()
                    val bundle = Bundle()
                    bundle.putString("checkout_id", mainActivity.getCheckoutId())
                    bundle.putString("payment_amount_due", payment_amount_due)
                    bundle.putSerializable(
                        "payment_brands",
                        Constants.Config.PAYMENT_BRANDS as Serializable
                    )
                    bundle.putSerializable(
                        "payment_mode",
                        Constants.Config.PAYMENT_MODE as Serializable
                    )
                    bundle.putSerializable(
                        "payment_type",
                        Constants.Config.PAYMENT_TYPE as Serializable
                    )
                    mainActivity.getNavController().navigate(R.id.checkoutFragment, bundle)
                    animateStart(mainActivity)
                }
            })
        } catch (t: Throwable) {
            Log.i("Hessati : ", Gson().toJson(t))

        }
    }

    fun newCustomerPaid(value:String,payment_amount_due:String){
        Constants.Config.PAYMENT_BRANDS = setOf(value)
        mainActivity.runOnUiThread(object : Runnable {

            override fun run() {
                mainActivity.clearCheckoutId()
                val bundle = Bundle()
                bundle.putString("checkout_id", mainActivity.getCheckoutId())
                bundle.putString("payment_amount_due", payment_amount_due)
                bundle.putSerializable(
                    "payment_brands",
                    Constants.Config.PAYMENT_BRANDS as Serializable
                )
                bundle.putSerializable(
                    "payment_mode",
                    Constants.Config.PAYMENT_MODE as Serializable
                )
                bundle.putSerializable(
                    "payment_type",
                    Constants.Config.PAYMENT_TYPE as Serializable
                )
                mainActivity.getNavController().navigate(R.id.checkoutFragment, bundle)
                animateStart(mainActivity)
            }
        })

    }



    override fun onPause() {


        super.onPause()

        try {
            mainActivity.unregisterReceiver(mNetworkStateReceiver!!)
        }catch (t: Throwable){
        }
        mMapView?.onPause()
        descendingTimerHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        mSocket?.disconnect()
        mMapView?.onDestroy()
        no_provider_in_your_placeDisposable?.dispose()
        SerivceProviderAcceptedDisposable?.dispose()
        SerivceSerivceDeliveredDisposable?.dispose()
        ComplaintHasArisenDisposable?.dispose()
        updateScreenDisposable?.dispose()
        provider_start_orderDisposable?.dispose()
        SerivceFinishedDisposable?.dispose()
        order_has_been_cancelled_by_adminDisposable?.dispose()
        getBillDisposable?.dispose()
        userDisposable?.dispose()
        couponsDisposable?.dispose()
        createOrderDisposable?.dispose()
        provider_end_orderDisposable?.dispose()
        PaidSuccessfullyDisposable?.dispose()
        OrderCancelDisposable?.dispose()
        event_order_was_canceled_disposable?.dispose()
        descendingTimerHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }


    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    private fun authWithFirebase() {
        try {
            val config = Configuration.Builder()
            config.firebaseRootPath("app")
            config.googleMaps(requireActivity().resources.getString(R.string.googleApiKey))
            config.publicRoomCreationEnabled(true)
            config.pushNotificationSound("default")
            config.pushNotificationsForPublicChatRoomsEnabled(false)
            config.backgroundPushTestModeEnabled(true)
            config.publicChatRoomLifetimeMinutes(TimeUnit.HOURS.toMinutes(24))

            ChatSDK.initialize(context, config.build(), FirebaseNetworkAdapter::class.java, BaseInterfaceAdapter::class.java)

            FirebaseFileStorageModule.activate()
            ProfilePicturesModule.activate()

            AudioMessageModule.activate()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val succeden = ChatSDK.auth().isAuthenticatedThisSession
        if (succeden) {
            (ChatSDK.core().currentUserModel()).name = user?.name
            getPublicRooms()
        } else if (ChatSDK.auth().isAuthenticated) {
            disposableList.add(ChatSDK.auth().authenticate().subscribe(Action {
                (ChatSDK.core().currentUserModel()).name = user?.name
                getPublicRooms()
            }, Consumer<Throwable> {
                startAuth()
            }))

        } else {
            // sign up
            startAuth()
        }
    }

    private fun startAuth(){
        val details = AccountDetails.username("${user?.user_id}@chat.example", "CHAT_USER_PASSWORD")
        details.setMetaValue("name", user?.name)
        authenticateWithDetails(details)
    }

    private fun authenticateWithDetails(details: AccountDetails?) {
        if (authenticating)
            return
        authenticating = true
        disposableList.add(
            ChatSDK.auth().authenticate(details)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action { authenticating = false })
                .subscribe(
                    {
                        (ChatSDK.core().currentUserModel()).name = user?.name
                        getPublicRooms()
                    },
                    { throwable ->
                        try {
                            // an unknown user is registered with the same details
                            if ((throwable as FirebaseAuthInvalidUserException).errorCode == "ERROR_USER_NOT_FOUND") {
                                if (details != null)
                                    details.type = AccountDetails.Type.Register
                                authenticating = false
                                authenticateWithDetails(details)
                            }
                        } catch (e: ClassCastException) {
                            Log.e("ClassCastException", "in authenticateWithDetails method in MainFragment ")
                        }
                        ChatSDK.logError(throwable)
                    }
                )
        )
    }
}
