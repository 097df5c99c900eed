package com.norsaria.hessati.main.homeClient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import co.omarhaj.core.utils.DisposableList
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.SocketClient
import com.norsaria.hessati.api.model.CouponsResult
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.MoveResponse
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.PaymentBrands
import com.norsaria.hessati.api.model.PaymentMethodsResult
import com.norsaria.hessati.api.model.RatingOptionsResult
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.main.sheet.offers.OffersSheets
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.NotificationUtil
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.showFirstTime
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Home screen fragment: inflates fragment_main, then sets up the map, user data, views, socket
 * events, bottom sheet and payment data once its view exists.
 */
class MainFragment(mainActivity: MainActivity) : Fragment() {

    var mainActivity: MainActivity = mainActivity

    /**
     * Shared by every instance and reachable from other classes without a reference to this
     * fragment, so these values outlive any single view.
     */
    companion object {
        var mMap: GoogleMap? = null
        var sheetBehavior: BottomSheetBehavior<View>? = null
        var teacherOfferPicked = false
        var pickedOfferCanceled = false
        var myCurrentOrder: HasOrderResult.Data.Order? = null
        var runnableCodeForDescendingTimer: Runnable? = null
        var blackCenteredPoint: ImageView? = null
    }

    var bottomSheetDialog: OffersSheets? = null
    private var firstCurrentLocation = false
    /**
     * Last location saved in Hawk as JSON under "CurrentLocation".
     */
    private var userLocation: LatLng? = Gson().fromJson(Hawk.get("CurrentLocation", ""), LatLng::class.java)
    private var mMarkers: MutableList<Marker> = mutableListOf()
    private var mMarker: Marker? = null
    private lateinit var userDisposable: Disposable
    private lateinit var createOrderDisposable: Disposable
    private lateinit var SerivceProviderAcceptedDisposable: Disposable
    private lateinit var SerivceSerivceDeliveredDisposable: Disposable
    private lateinit var SerivceFinishedDisposable: Disposable
    private lateinit var PaidSuccessfullyDisposable: Disposable
    private lateinit var getBillDisposable: Disposable
    private lateinit var updateScreenDisposable: Disposable
    var calcTimeByDirectionDisposable: Disposable? = null
    private lateinit var couponsDisposable: Disposable
    private lateinit var no_provider_in_your_placeDisposable: Disposable
    private lateinit var OrderCancelDisposable: Disposable
    private lateinit var order_has_been_cancelled_by_adminDisposable: Disposable
    private lateinit var ComplaintHasArisenDisposable: Disposable
    private var event_order_was_canceled_disposable: Disposable? = null
    private var provider_start_orderDisposable: Disposable? = null
    private var provider_end_orderDisposable: Disposable? = null
    private var teachers: List<MoveResponse> = mutableListOf()
    private val handler: Handler = Handler()
    private var model: NewOrderModel = NewOrderModel()
    private var time_schedule = ""
    private var date_schedule = ""
    private var teacherIsHere = false
    private var authenticating = false

    var duration: Int? = null
    private var disposable2: Disposable? = null
    /**
     * Starts at 0.0, 0.0 until a real position is assigned, so the camera helper below falls back
     * to the same point.
     */
    private var comingTeacherCurrentLocation: LatLng? = LatLng(0.0, 0.0)
    private var mSocket: SocketClient? = null
    private val timerHandler: Handler = Handler()
    private val descendingTimerHandler: Handler = Handler()
    private var startMarker: Marker? = null
    private var rooms: List<co.omarhaj.core.dao.Thread>? = null
    private var coupons: MutableList<CouponsResult.Data.Coupon> = mutableListOf()
    private var ratingOptions: MutableList<RatingOptionsResult.Data.RatingOption> = mutableListOf()
    private var rating_option_id: String? = null
    private var data2: MutableList<PaymentBrands.Data.PaymentBrand> = mutableListOf()
    var myCard: PaymentMethodsResult.Data.PaymentMethod? = null
    var cards: List<PaymentMethodsResult.Data.PaymentMethod>? = null
    private var user: UpdateAccountResult.Data.User? = null
    private var disposableList = DisposableList()
    private var lastOpenned: Marker? = null
    private var centeredLocation: LatLng? = null
    private var mMapView: MapView? = null

    private fun mapCameraMoverFunction() {
        // A null position also moves the camera to 0.0, 0.0.
        moveCameraToLocation(comingTeacherCurrentLocation ?: LatLng(0.0, 0.0))

    }

    fun getTime_schedule(): String {
        return time_schedule
    }

    fun setTime_schedule(time_schedule: String) {
        this.time_schedule = time_schedule
    }

    fun getDate_schedule(): String {
        return date_schedule
    }

    fun setDate_schedule(date_schedule: String) {
        this.date_schedule = date_schedule
    }

    // Sums the leg durations of the first route to the order location and starts the arrival countdown
    private fun calcTimeByDirection(startingPoint: LatLng) {
        // With no current order, or no coordinates on it, each missing coordinate falls back to
        // 0.0.
        val destination = LatLng(
            myCurrentOrder?.latitude?.toDouble() ?: 0.0,
            myCurrentOrder?.longitude?.toDouble() ?: 0.0
        )
        // The lookup runs on the io scheduler and results arrive on the main thread, where the
        // countdown is started. Both the result and the error handler dispose the subscription, so
        // at most one duration starts the countdown per call.
        calcTimeByDirectionDisposable = LocationUtil.getDurationObservable(mainActivity, startingPoint, destination)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ directionModel ->
                calcTimeByDirectionDisposable?.dispose()
                // Only the first route counts. Its legs' values are added, and a missing leg value
                // counts as 0. For example, legs of 300 and 420 give 720. With no routes or no
                // legs the result is 0.
                duration = directionModel.routes?.firstOrNull()?.legs?.sumBy { it.duration?.value ?: 0 } ?: 0
                // Called with 0 when no route came back, so the countdown still starts.
                initDescendingTimerForArrival(duration)
            }, {
                calcTimeByDirectionDisposable?.dispose()
            })
    }

    var mNetworkStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }
    private var on_the_way_section_new: RelativeLayout? = null
    private var ONLINE_LESSON_NEW: RelativeLayout? = null
    private var cancel_button_new: LinearLayout? = null
    private var start_lesson_new: LinearLayout? = null
    private var massage_button_new: RelativeLayout? = null
    private var teacher_call_new: CardView? = null

    private var bottom_sheet_new: RelativeLayout? = null
    private var time_excepted_section_new: LinearLayout? = null
    private var time_display_new: LinearLayout? = null
    private var time_image_new: ImageView? = null
    private var imageView7_new: ImageView? = null
    private var imageView6_new: ImageView? = null
    private var button2_new: Button? = null
    private var teacher_image_new: RoundedImageView? = null
    private var teacher_rating_bar_new: RatingBar? = null
    private var teacher_user_name_new: TextView? = null
    private var teacher_specification_new: TextView? = null
    private var shadow_bottom_new: View? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        return inflater.inflate(R.layout.fragment_main, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ONLINE_LESSON_NEW = view!!.findViewById(R.id.ONLINE_LESSON)

        bottom_sheet_new = view.findViewById(R.id.bottom_sheet)
        on_the_way_section_new = view.findViewById(R.id.on_the_way_section)
        start_lesson_new = view.findViewById(R.id.start_lesson)
        cancel_button_new = view.findViewById(R.id.cancel_button)
        massage_button_new = view.findViewById(R.id.massage_button)
        teacher_call_new = view.findViewById(R.id.teacher_call)
        time_excepted_section_new = view.findViewById(R.id.time_excepted_section)
        time_display_new = view.findViewById(R.id.time_display)
        time_image_new = view.findViewById(R.id.time_image)
        imageView7_new = view.findViewById(R.id.imageView7)
        imageView6_new = view.findViewById(R.id.imageView6)
        button2_new = view.findViewById(R.id.button2)
        teacher_image_new = view.findViewById(R.id.teacher_image)
        teacher_rating_bar_new = view.findViewById(R.id.teacher_rating_bar)
        teacher_user_name_new = view.findViewById(R.id.teacher_user_name)
        teacher_specification_new = view.findViewById(R.id.teacher_specification)
        shadow_bottom_new = view.findViewById(R.id.shadow_bottom)

        // Stored in the shared companion so other classes can reach the centre marker view.
        blackCenteredPoint = requireView().findViewById(R.id.black_centered_point)
        user = getUser()

        // onViewCreated already runs on the main thread, so runOnUiThread calls initMap at once,
        // before the init calls below.
        this.mainActivity.runOnUiThread {
            initMap(view, savedInstanceState)
        }
        getPaymentBrands()
        initUser()
        getUserData()
        initViews()
        initEvents()
        initBottomSheet()
        NotificationUtil.registerFcmToken(mainActivity)
        Remotevideo()
        getPaymentData()
        // The first-time guide shows only when the flag was stored as true. A missing key counts
        // as false. The flag is cleared right after, so the guide appears once.
        if (Hawk.get("FirstTime", false) == true) {
            showFirstTime(mainActivity, requireView().findViewById<CoordinatorLayout>(R.id.mainContainer))
            Hawk.put("FirstTime", false)
        }

        authWithFirebase()

    }



}
