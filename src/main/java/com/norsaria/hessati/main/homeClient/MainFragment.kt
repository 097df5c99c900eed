/*
 * Drives the client's home screen: a map with the user's marker, a bottom sheet that fills an
 * order model, and panels that follow the current order through its statuses. hasOrder is the hub.
 * It runs on every start, after each push event from initEvents, and after lesson, payment and
 * result actions, and it either shows the order form (no order) or hands the order to
 * orderProcess. Payment moves from getPaymentData (saved cards) to createOrder, then getData,
 * repeatedPayment or paidMoney, and customerPaid for the checkout. Companion fields are static and
 * outlive any one instance. onViewCreated must run its setup in the order shown, because later
 * steps click buttons whose listeners earlier steps set.
 */
package com.norsaria.hessati.main.homeClient

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import co.chatsdk.message.audio.AudioMessageModule
import co.omarhaj.core.dao.Thread
import co.omarhaj.core.interfaces.ThreadType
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.compat.AutocompleteFilter
import com.google.android.libraries.places.compat.Places
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.gson.Gson
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.hessati.App
import com.norsaria.hessati.Constants
import com.norsaria.hessati.Events
import com.norsaria.hessati.PlaceAutocompleteAdapter
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.SocketClient
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.basic.MainReplay
import com.norsaria.hessati.api.model.AccountResult
import com.norsaria.hessati.api.model.CouponsResult
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.MoveResponse
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.PaymentBrands
import com.norsaria.hessati.api.model.PaymentMethodsResult
import com.norsaria.hessati.api.model.PreviousOrdersResult
import com.norsaria.hessati.api.model.RatingOptionsResult
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.notificationList.NotificationListActivity
import com.norsaria.hessati.main.paymentMethod.PaymentMethodActivity
import com.norsaria.hessati.main.sheet.SubjectSheet
import com.norsaria.hessati.main.sheet.offers.OffersSheets
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.Log_SelectContent
import com.norsaria.hessati.utils.NotificationUtil
import com.norsaria.hessati.utils.SimpleDialog
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.arabicToDecimal
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.norsaria.hessati.utils.createCustomMarker
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.getHintOverFirstItemSpinnerAdapter
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.loadCircleImage
import com.norsaria.hessati.utils.loadFittedImage
import com.norsaria.hessati.utils.loadResourceImage
import com.norsaria.hessati.utils.logSelectContent
import com.norsaria.hessati.utils.logout
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showFirstTime
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showSnakbar
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.supportsRecurring
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_main.*
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * The host must be a MainActivity: onAttach casts its context to that type, and nearly every
 * callback uses mainActivity for loading indicators, toasts, dialogs and sign-out.
 */
class MainFragment : Fragment() {

    /**
     * Set by getInstance and again in onAttach. Every API callback, dialog and permission request
     * uses it, so no method here may run before the fragment is attached.
     */
    lateinit var mainActivity: MainActivity

    /**
     * Static state shared by all instances. It survives a fragment being recreated, so a new
     * instance starts with the previous order, map and pin until hasOrder and the map callbacks
     * overwrite them.
     */
    companion object {
        /**
         * Null until the map is ready. Every use goes through ?., so camera moves and markers
         * requested before then do nothing.
         */
        var mMap: GoogleMap? = null
        /**
         * Assigned in initBottomSheet from bottom_sheet_new. createOrder collapses the sheet
         * through it after a successful order.
         */
        var sheetBehavior: BottomSheetBehavior<View>? = null
        /**
         * Cleared (set false) together with pickedOfferCanceled being set true, when a lesson
         * finishes, when a complaint arises and when an in-person lesson has started.
         */
        var teacherOfferPicked = false
        /**
         * Always set true in the same places that set teacherOfferPicked false.
         */
        var pickedOfferCanceled = false
        /**
         * The order from the last successful hasOrder; null means no active order, so the form is
         * shown. orderProcess, the timers, calls, chat, the share link and the start-lesson
         * requests all read it.
         */
        var myCurrentOrder: HasOrderResult.Data.Order? = null
        /**
         * The arrival countdown task; null means no countdown. initDescendingTimerForArrival
         * creates it only when null. Every path that stops the countdown clears
         * descendingTimerHandler and resets this to null, so the next start builds a fresh task.
         */
        var runnableCodeForDescendingTimer: Runnable? = null
        /**
         * The pin at the map centre, found in onViewCreated. showCenteredPoint and
         * hideCenteredPoint change its drawable, while other methods change its visibility, so
         * both must agree for the pin to appear.
         */
        var blackCenteredPoint: ImageView? = null

        /**
         * Sets the host and the order form model before the fragment is added. A fragment
         * recreated by the system skips this, so model starts as a fresh NewOrderModel, and
         * onAttach supplies mainActivity.
         */
        fun getInstance(activity: MainActivity, model: NewOrderModel): MainFragment {
            return MainFragment().apply {
                mainActivity = activity
                this.model = model
            }
        }
        /**
         * Restores the black circle on the centre pin. On API 21 and later it uses the theme-aware
         * getDrawable; older versions use the single-argument overload.
         */
        fun showCenteredPoint() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                blackCenteredPoint?.setImageDrawable(
                    App.appContext.resources.getDrawable(
                        R.drawable.black_circle,
                        App.appContext.theme
                    )
                )
            } else {
                blackCenteredPoint?.setImageDrawable(
                    App.appContext.resources.getDrawable(
                        R.drawable.black_circle
                    )
                )
            }
        }

        /**
         * Clears only the drawable, so the pin keeps its place in the layout but shows nothing.
         */
        fun hideCenteredPoint() {
            blackCenteredPoint?.setImageDrawable(null)
        }
    }

    /**
     * The offers sheet for a RECEIVING_OFFERS order. hasOrder dismisses it on every refresh, and
     * orderProcess replaces it.
     */
    var bottomSheetDialog: OffersSheets? = null
    /**
     * Set true in onResume and whenever the current-location card is tapped.
     */
    var firstCurrentLocation = false
    /**
     * The last saved position, read once when the fragment is built from the JSON stored under
     * CurrentLocation. Gson returns null for the empty default, and enabledLocation then places no
     * marker.
     */
    var userLocation: LatLng? = Gson().fromJson(Hawk.get("CurrentLocation", ""), LatLng::class.java)
    /**
     * Teacher markers, matched by title in removeTeacher. orderProcess removes every one from the
     * map and empties the list.
     */
    var mMarkers: MutableList<Marker?> = mutableListOf()
    /**
     * The user's own marker. Every placement removes the old one first, so at most one exists;
     * hasOrder removes it when an order is active.
     */
    var mMarker: Marker? = null
    /**
     * Each of these fields holds one subscription, so that it can be disposed when it finishes,
     * when initEvents subscribes again, or in onDestroy.
     */
    private var userDisposable: Disposable? = null
    private var createOrderDisposable: Disposable? = null
    private var SerivceProviderAcceptedDisposable: Disposable? = null
    private var SerivceSerivceDeliveredDisposable: Disposable? = null
    private var SerivceFinishedDisposable: Disposable? = null
    private var PaidSuccessfullyDisposable: Disposable? = null
    private var getBillDisposable: Disposable? = null
    private var updateScreenDisposable: Disposable? = null
    var calcTimeByDirectionDisposable: Disposable? = null
    private var couponsDisposable: Disposable? = null
    private var no_provider_in_your_placeDisposable: Disposable? = null
    private var OrderCancelDisposable: Disposable? = null
    private var order_has_been_cancelled_by_adminDisposable: Disposable? = null
    private var ComplaintHasArisenDisposable: Disposable? = null
    private var event_order_was_canceled_disposable: Disposable? = null
    private var provider_start_orderDisposable: Disposable? = null
    private var provider_end_orderDisposable: Disposable? = null
    /**
     * Teacher position updates; cleared with mMarkers whenever an order is shown.
     */
    var teachers: MutableList<MoveResponse> = mutableListOf()
    /**
     * Created with the fragment, so it runs on the looper of the thread that built it; moveTeacher
     * posts its animation frames here.
     */
    val handler: Handler = Handler()
    /**
     * The order form. Every sheet control writes into it, createOrder checks and sends it, and
     * after a successful order it is reset to cash, NOW and in-person.
     */
    var model: NewOrderModel = NewOrderModel()
    // Fields without generated accessors, since the class declares its own get/set functions.
    @JvmField var time_schedule = ""
    /**
     * Filled together with time_schedule by the pickers; createOrder joins them into
     * model.due_date for scheduled orders.
     */
    @JvmField var date_schedule = ""
    /**
     * Set true when offers are shown, when the teacher has arrived and when a complaint event
     * comes in.
     */
    var teacherIsHere = false
    /**
     * Guard so that only one chat sign-in runs at a time. doFinally clears it, and the
     * user-not-found retry clears it by hand.
     */
    private var authenticating = false

    /**
     * Seconds until the teacher arrives, computed by calcTimeByDirection and cleared in onStop.
     * setDuration does not touch this field; it writes model.duration.
     */
    @JvmField var duration: Int? = null
    var paymentBrandsDisposable: Disposable? = null
    /**
     * Starts at (0,0). The offers sheet's camera callback moves the map here through
     * mapCameraMoverFunction.
     */
    var comingTeacherCurrentLocation: LatLng = LatLng(0.0, 0.0)
    /**
     * When set, orderProcess notifies providers through it and onDestroy disconnects it. While
     * null, both calls are skipped.
     */
    var mSocket: SocketClient? = null
    /**
     * Drives the elapsed lesson clock through TimerRunnable. It is cleared before initTimer starts
     * again and when a lesson finishes.
     */
    val timerHandler: Handler = Handler()
    /**
     * Drives the arrival countdown. onPause, onDestroy, the cancel dialogs, a started lesson and
     * an active order all clear it.
     */
    val descendingTimerHandler: Handler = Handler()
    /**
     * Removed from the map when hasOrder finds no active order.
     */
    var startMarker: Marker? = null
    /**
     * Public chat threads cached by getPublicRooms; openMyRoom searches them by name for the
     * current order id.
     */
    private var rooms: List<co.omarhaj.core.dao.Thread>? = null
    /**
     * Never null; getCoupons refills it in place, and the coupon adapter receives this same list.
     */
    private var coupons: MutableList<CouponsResult.Data.Coupon?> = mutableListOf()
    /**
     * Filled by getRatingOption just before showRatingDialog, whose spinner positions index into
     * it.
     */
    private var ratingOptions: List<RatingOptionsResult.Data.RatingOption?>? = null
    /**
     * The option picked in the rating dialog's spinner.
     */
    var rating_option_id: String? = null
    /**
     * Filled by getPaymentBrands and passed to supportsRecurring when a remote order's card cannot
     * be charged again.
     */
    var paymentBrandList: MutableList<PaymentBrands.Data.PaymentBrand>? = ArrayList()
    /**
     * The saved card marked is_default "1", or null. The credit radio refetches cards while it is
     * null.
     */
    var myCard: PaymentMethodsResult.Data.PaymentMethod? = null
    /**
     * All saved payment methods from the last successful getPaymentData.
     */
    var cards: List<PaymentMethodsResult.Data.PaymentMethod?>? = null
    /**
     * The signed-in user stored on the device. Its image is used for markers and its id and name
     * for chat sign-in.
     */
    var user: UpdateAccountResult.Data.User? = null
    /**
     * Holds the chat sign-in and room subscriptions.
     */
    private val disposableList = DisposableList()
    var lastOpenned: Marker? = null
    /**
     * The map centre picked in the select-location dialog. The OK button writes whatever it holds
     * at that moment into the model.
     */
    var centeredLocation: LatLng? = null
    /**
     * Set by initMapWithPermission. The fragment's resume, pause, destroy and low-memory calls are
     * forwarded to it, since a MapView needs them by hand.
     */
    private var mMapView: MapView? = null

    /**
     * Handed to the offers sheet as its camera callback. It animates to the teacher's last known
     * position, then checkLocationService may re-place the user's marker at the camera target.
     */
    private fun mapCameraMoverFunction() {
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
    internal fun calcTimeByDirection(startingPoint: LatLng) {
        // The order's stored coordinates, with 0.0 for any missing value.
        val destination = LatLng(
            myCurrentOrder?.latitude?.toDouble() ?: 0.0,
            myCurrentOrder?.longitude?.toDouble() ?: 0.0
        )
        // The subscription disposes itself on its first result or error, so each call gives at
        // most one countdown restart.
        calcTimeByDirectionDisposable = LocationUtil.getDurationObservable(mainActivity, startingPoint, destination)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ directionModel ->
                calcTimeByDirectionDisposable?.dispose()
                // Adds up every leg of the first route. For example, legs of 300 and 454 seconds
                // give 754; no route or no legs gives 0.
                duration = directionModel.routes?.firstOrNull()?.legs?.sumBy { it.duration?.value ?: 0 } ?: 0
                // Restarts the countdown from that sum. A sum of 0 shows 00:00:00.
                initDescendingTimerForArrival(duration)
            }, {
                calcTimeByDirectionDisposable?.dispose()
            })
    }

    /**
     * Unregistered in onPause; it is built with this fragment as its argument.
     */
    var mNetworkStateReceiver: BroadcastReceiver = NetworkStateReceiver(this)
    /**
     * These views are found once in onViewCreated, then shown and hidden by hasOrder and
     * orderProcess. They stay null until the view exists, which is why every use goes through ?.
     */
    var on_the_way_section_new: RelativeLayout? = null
    private var ONLINE_LESSON_NEW: RelativeLayout? = null
    private var cancel_button_new: LinearLayout? = null
    private var start_lesson_new: LinearLayout? = null
    private var massage_button_new: RelativeLayout? = null
    private var teacher_call_new: CardView? = null

    var bottom_sheet_new: RelativeLayout? = null
    private var time_excepted_section_new: LinearLayout? = null
    private var time_display_new: LinearLayout? = null
    private var time_image_new: ImageView? = null
    private var imageView7_new: ImageView? = null
    private var imageView6_new: ImageView? = null
    var button2_new: Button? = null
    private var teacher_image_new: RoundedImageView? = null
    private var teacher_rating_bar_new: RatingBar? = null
    private var teacher_user_name_new: TextView? = null
    private var teacher_specification_new: TextView? = null
    var shadow_bottom_new: View? = null
    /**
     * Runs before onViewCreated, so mainActivity is ready for every setup step.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set again on every attach, so a fragment recreated without getInstance still has it.
        mainActivity = context as MainActivity
    }



    /**
     * Only inflates the layout; all wiring waits for onViewCreated, when the child views can be
     * found.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Not attached to container yet; the fragment manager attaches it.
        return inflater.inflate(R.layout.fragment_main, container, false)

    }

    /**
     * Sets everything up in one fixed order: view lookups, map, payment brands, user, plain views,
     * push events, coupons, the bottom sheet, the push token, the lesson-type radios, saved cards,
     * first-run tips and chat sign-in.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ONLINE_LESSON_NEW and the other fields below are read by hasOrder, which can run from
        // onStart or an event, so they must be assigned here first.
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

        // Stored in the companion so the static show/hideCenteredPoint can reach it.
        blackCenteredPoint = requireView().findViewById(R.id.black_centered_point)
        // Read before initViews and initBottomSheet. initUser reads it again, and getUserData
        // replaces it once the server answers.
        user = getUser()

        // onViewCreated already runs on the main thread, so runOnUiThread runs initMap at once
        // rather than later.
        this.mainActivity.runOnUiThread {
            initMap(view, savedInstanceState)
        }
        // Fills paymentBrandList, which createOrder hands to supportsRecurring for remote orders.
        getPaymentBrands()
        initUser()
        getUserData()
        initViews()
        // Push events must be subscribed before any order can change, so that hasOrder refreshes
        // follow every event.
        initEvents()
        // Runs in the background. When coupons arrive it calls initBottomSheet again so the coupon
        // list appears.
        getCoupons()
        // Builds the form with the coupon list as it is now, usually still empty.
        initBottomSheet()
        NotificationUtil.registerFcmToken(mainActivity)
        // Must follow initBottomSheet, because its radios click the cash and credit buttons whose
        // listeners initBottomSheet sets.
        Remotevideo()
        // Called without card, so it only shows the default card and never switches the payment
        // method to credit.
        getPaymentData()
        // The tips show only when FirstTime is stored as true. The flag is then stored as false,
        // so they show once.
        if (Hawk.get("FirstTime", false) == true) {
            showFirstTime(mainActivity, requireView().findViewById<CoordinatorLayout>(R.id.mainContainer))
            Hawk.put("FirstTime", false)
        }

        // Runs last; it needs user, which is set above.
        authWithFirebase()

    }



    /**
     * Loads the user's saved payment methods and shows the default card.
     * With [card] set, the order switches to card payment, or falls back to cash when no card exists.
     */
    fun getPaymentData(card: Boolean = false) {
        // Declared before assignment so the callbacks can dispose their own subscription.
        var disposable: Disposable? = null
        mainActivity.showLoading()
        mainActivity.hideKeyboard()
        disposable = ApiService.create()
            .getPaymentMethods()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message != null && result.message.equals("success")) {
                    // Zero when data or the list is missing, which takes the no-card branch.
                    val size = result.data?.payment_methods?.size ?: 0
                    if (size > 0) {
                        cards = result.data?.payment_methods
                        // Null when no card is marked default, even if cards exist. The card
                        // fields then show empty text.
                        myCard = cards?.firstOrNull { it?.is_default == "1" }

                        // Fills the card row: logo, brand name, a masked number with the last four
                        // digits, and month/year.
                        requireView().findViewById<ImageView>(R.id.card_image).loadFittedImage(myCard?.brand_logo)
                        requireView().findViewById<TextView>(R.id.card_name).text = myCard?.payment_brand
                        requireView().findViewById<TextView>(R.id.card_number_text).text = "**** **** **** ${myCard?.last_4_digits}"
                        requireView().findViewById<TextView>(R.id.card_date).text = "${myCard?.expiry_month}/${myCard?.expiry_year}"
                        // Records whether the default card supports recurring charges. createOrder
                        // blocks a remote order when this is false.
                        model.payment_brand = myCard?.supports_recurring
                    } else {
                        // With no saved cards the form falls back to cash and hides the card row.
                        myCard = null
                        requireView().findViewById<RadioButton>(R.id.credit).isChecked = false
                        requireView().findViewById<LinearLayout>(R.id.card_logo).visibility = View.GONE
                        model.payment_method = "cash"
                        requireView().findViewById<RadioButton>(R.id.cash).isChecked = true
                    }
                    // The card was asked for but no default card exists. The radios return to cash
                    // and customerPaid opens the payment flow for the amount "1".
                    if (myCard == null && card) {
                        requireView().findViewById<RadioButton>(R.id.cash).isChecked = true
                        requireView().findViewById<RadioButton>(R.id.credit).isChecked = false

                        customerPaid("1")
                    } else if (card) {
                        requireView().findViewById<LinearLayout>(R.id.card_logo).visibility = View.VISIBLE
                        model.payment_method = "credit_card"
                        model.payment_method_id = myCard?.payment_method_id
                        model.payment_brand = myCard?.supports_recurring
                        requireView().findViewById<RadioButton>(R.id.cash).isChecked = false
                        requireView().findViewById<RadioButton>(R.id.credit).isChecked = true
                    }

                } else if (result.errors?.global == "token_invalid") {
                    // An invalid token wipes the stored user state, token and user, then restarts
                    // the app at AccountActivity. The same sign-out sequence repeats in most API
                    // handlers in this class.
                    DatabaseHelper.getHelper(mainActivity).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    mainActivity.showToast(resources.getString(R.string.token_not_provided))
                    mainActivity.finishAffinity()
                    mainActivity.startActivity(Intent(mainActivity, AccountActivity::class.java))
                    mainActivity.animateStart()
                }
                // Both the success and error paths dispose the subscription and hide the loading
                // indicator.
                disposable?.dispose()
                mainActivity.dissmisLoading()
            }) { error ->
                disposable?.dispose()
                mainActivity.dissmisLoading()
                Log.e("Throwable", error.toString())
            }
    }



    /**
     * Clears the arrival duration so a stale value is not reused after the fragment comes back.
     */
    override fun onStop() {
        duration = null
        super.onStop()
    }

    /**
     * Stores the hours as text, for example 2 becomes "2"; null clears model.duration.
     */
    fun setDuration(duration: Int?) {
        model.duration = duration?.toString()
    }

    /**
     * Wires every sheet control to model. It runs again after coupons load and after a successful
     * order, so it reads model to restore the radios and the coupon selection each time.
     */
    private fun initBottomSheet() {
        // Suggestions come from Places with no bounds and an empty filter.
        val placeAutocompleteAdapter = PlaceAutocompleteAdapter(
            mainActivity as Context, Places.getGeoDataClient(mainActivity as Activity), null,
            AutocompleteFilter.Builder().build()
        )
        searchAddress.setAdapter(placeAutocompleteAdapter)
        // A picked prediction is looked up by its place id, and its coordinates go to the order.
        searchAddress.onItemClickListener = PlaceItemClickListener(this, placeAutocompleteAdapter)

        // Read once each time the sheet is built, so the values handed to the pickers date from
        // that build, not from the click.
        val c = Calendar.getInstance()
        val minYear: Int = c.get(Calendar.YEAR)
        val minMonth: Int = c.get(Calendar.MONTH)
        val minDay: Int = c.get(Calendar.DAY_OF_MONTH)
        val minHour = c.get(Calendar.HOUR_OF_DAY)
        val minMinute = c.get(Calendar.MINUTE)

        // Show or hide the sheet
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet_new!!)
        // Lets the sheet's expanded height follow its content.
        sheetBehavior?.isFitToContents = true
        sheetBehavior?.setBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            // Cross-fades the collapsed header (first) into the full form (second). At offset 0.3
            // second is 30% opaque and first 70%, both visible. At exactly 0 or 1 the hidden one
            // becomes GONE so it takes no touches.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                second.alpha = slideOffset
                first.alpha = 1 - slideOffset

                if (slideOffset == 1f) {
                    second.visibility = View.VISIBLE
                    first.visibility = View.GONE
                } else if (slideOffset == 0f) {
                    second.visibility = View.GONE
                    first.visibility = View.VISIBLE
                } else {
                    second.visibility = View.VISIBLE
                    first.visibility = View.VISIBLE
                }
            }

            // Each full expansion reloads the account, which may open payment of an outstanding
            // debt before ordering.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    getAccount()
                }
            }
        })

        // Both the header and the arrow expand the sheet and refresh the saved cards.
        toggle_section.setOnClickListener {
            sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            getPaymentData()
        }

        up_button.setOnClickListener {
            sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            getPaymentData()
        }
        // Picking a subject stores its id and shows category/name, for example Math/Algebra.
        val bottomSheetDialog = SubjectSheet.getInstance(mainActivity, true) { data ->
            model.subject_id = data?.subject_id
            subject_choose.text = "${data?.category?.name}/${data?.name}"
            hideKeyboard(mainActivity)
        }
        // The same SubjectSheet instance is reused for every tap.
        subject_section.setOnClickListener {
            bottomSheetDialog.show(mainActivity.supportFragmentManager, "bottomSheetDialog")
        }

        // Once location permission is granted, the select-location dialog lets the user pick the
        // order location on a map.
        openMap.setOnClickListener(OpenMapClickListener(this))
        // Makes the field focusable only when tapped, then opens the same location picker as the
        // map button.
        searchAddress.setOnClickListener {
            searchAddress.isFocusableInTouchMode = true
            searchAddress.isFocusable = true
            searchAddress.requestFocus()
            // Tapping the search field also opens the same location picker as the map button.
            openMap.performClick()
        }

        // Lesson lengths offered in hours.
        val requiredDurationArray = mutableListOf("1", "2", "3", "4", "5", "6")
        val adapterRequiredDuration = mainActivity.getHintOverFirstItemSpinnerAdapter("1", requiredDurationArray)
        // The hint text "1" is shown over the first entry until the user picks.
        NorsariaSpinner(
            spinner = required_duration,
            adapter = adapterRequiredDuration, callback = object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    model.duration = requiredDurationArray.get(position + 1)
                }

            }, defaultHintColor = resources.getColor(R.color.colorHint)
        )

        // The arrow next to the spinner opens it.
        open_spinner.setOnClickListener {
            required_duration.performClick()
        }

        // Debounced by 10 ms. Empty text returns early, so model.customer_notes keeps its last
        // non-empty value until createOrder resets it. Longer text is trimmed, then cut to 191
        // characters; 250 characters become 191.
        notes.textChangeEvents().debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe { event ->
                if (event.text?.toString().isNullOrEmpty()) {
                    return@subscribe
                }
                model.customer_notes = event.text?.toString()
                if ((model.customer_notes?.length ?: 0) > 191) {
                    model.customer_notes = model.customer_notes?.trim()?.take(191)
                }
            }

        // With no coupons the title and list are hidden; getCoupons rebuilds the sheet once some
        // arrive.
        if (coupons == null || coupons?.size!! <= 0) {
            coupons_title.visibility = View.GONE
            coupons_recycler.visibility = View.GONE
        } else {
            coupons_title.visibility = View.VISIBLE
            coupons_recycler.visibility = View.VISIBLE
            // Receives the selected coupon's id, type and code so a rebuild keeps the selection.
            // The callback gives the position of a new choice, or null to clear it.
            val mAdapter = CouponsAdapter(
                coupons,
                mainActivity,
                model.discount_method_id,
                model.discount_method_type,
                model.discount_method_code
            ) { position ->
                when {
                    // All three coupon fields are copied from the same entry, so id, code and type
                    // always match.
                    position != null -> {
                        model.discount_method_id = coupons?.get(position)?.coupon_id
                        model.discount_method_code = coupons?.get(position)?.coupon_code
                        model.discount_method_type = coupons?.get(position)?.coupon_type
                    }
                    else -> {
                        model.discount_method_id = null
                        model.discount_method_code = null
                        model.discount_method_type = null
                    }
                }
            }
            coupons_recycler.apply {
                layoutManager = LinearLayoutManager(mainActivity)
                adapter = mAdapter
                itemAnimator = DefaultItemAnimator()
            }
        }


        // The two radios do not share a group, so each listener unchecks the other by hand; here
        // they are set from model.type.
        if (model.type == "NOW")
            now.isChecked = true
        else
            schedule.isChecked = true

        // The date and time pickers are shown only for scheduled orders.
        if (model.type == "NOW")
            time_section.visibility = View.GONE
        else
            time_section.visibility = View.VISIBLE
        // Switching to NOW keeps any picked date and time; createOrder ignores them for NOW.
        now.setOnClickListener {
            model.type = "NOW"
            schedule.isChecked = false
            time_section.visibility = View.GONE
        }
        // Tapping the row works like tapping the radio.
        now_radio_button_container.setOnClickListener {
            now.performClick()
        }
        // SCHEDULED makes createOrder require both a time and a date.
        schedule.setOnClickListener {
            model.type = "SCHEDULED"
            now.isChecked = false
            time_section.visibility = View.VISIBLE
        }
        schedule_radio_button_container.setOnClickListener {
            schedule.performClick()
        }

        // Any payment method other than cash shows as credit.
        if (model.payment_method == "cash")
            cash.isChecked = true
        else
            credit.isChecked = true


        // Cash clears the card id and the recurring flag, which turns off createOrder's recurring
        // check for remote orders.
        cash.setOnClickListener {
            model.payment_method = "cash"
            model.payment_method_id = ""
            model.payment_brand = null
            credit.isChecked = false
            cash.isChecked = true
            card_logo.visibility = View.GONE
        }
        (cash.parent as ViewGroup).setOnClickListener {
            cash.performClick()
        }

        // Without a known default card it fetches cards, and getPaymentData(true) either switches
        // to credit or falls back to cash. Otherwise it switches at once.
        credit.setOnClickListener {
            if (myCard == null)
                getPaymentData(true)
            else {
                card_logo.visibility = View.VISIBLE
                model.payment_method = "credit_card"
                model.payment_method_id = myCard?.payment_method_id
                model.payment_brand = myCard?.supports_recurring
                cash.isChecked = false
                credit.isChecked = true
            }
        }
        (credit.parent as ViewGroup).setOnClickListener {
            credit.performClick()
        }

        // Opens the card screen with request code 2020, the code onActivityResult answers by
        // reloading payment data.
        add_card.setOnClickListener {
            mainActivity.startActivityForResult(
                Intent(
                    mainActivity,
                    PaymentMethodActivity::class.java
                ), 2020
            )
        }

        // The pickers write date_schedule and time_schedule, which createOrder checks for a
        // scheduled order.
        date_button.setOnClickListener(DateClickListener(this, minYear, minMonth, minDay, c))

        // The time picker gets the hour and minute captured above.
        time_button.setOnClickListener(TimeClickListener(this, minHour, minMinute))


        // Every check runs again on each tap; nothing is sent until all pass.
        create_order.setOnClickListener {
            createOrder()
        }

        // The three tiles pick the teacher gender filter: "" for any, then male, then female.
        // clearChoose resets all three first, so only the tapped one is highlighted.
        choose1.setOnClickListener {
            clearChoose()
            model.gender = ""
            choose1.background = resources.getDrawable(R.drawable.background_with_black)
            choose1_text.setTextColor(resources.getColor(android.R.color.white))
        }

        choose2.setOnClickListener {
            clearChoose()
            model.gender = "male"

            choose2.background = resources.getDrawable(R.drawable.background_with_black)
            choose2_text.setTextColor(resources.getColor(android.R.color.white))
        }

        choose3.setOnClickListener {
            clearChoose()
            model.gender = "female"

            choose3.background = resources.getDrawable(R.drawable.background_with_black)
            choose3_text.setTextColor(resources.getColor(android.R.color.white))
        }

    }


    /**
     * Puts all three gender tiles back to the bordered style with black text; callers then
     * highlight one.
     */
    private fun clearChoose(){
        requireView().findViewById<RelativeLayout>(R.id.choose1).background =
            resources.getDrawable(R.drawable.background_with_border)
        requireView().findViewById<RelativeLayout>(R.id.choose2).background =
            resources.getDrawable(R.drawable.background_with_border)
        requireView().findViewById<RelativeLayout>(R.id.choose3).background =
            resources.getDrawable(R.drawable.background_with_border)

        requireView().findViewById<TextView>(R.id.choose1_text).setTextColor(
            resources.getColor(android.R.color.black)
        )
        requireView().findViewById<TextView>(R.id.choose2_text).setTextColor(
            resources.getColor(android.R.color.black)
        )
        requireView().findViewById<TextView>(R.id.choose3_text).setTextColor(
            resources.getColor(android.R.color.black)
        )
    }

    /**
     * Checks subject, address, schedule time, schedule date, duration and payment in that order,
     * stopping at the first gap with a toast, then sends model.
     */
    private fun createOrder() {
        if (model.subject_id.isNullOrEmpty()) {
            showToast(mainActivity, resources.getString(R.string.you_have_to_choose_subject))
            return
        }
        // The address text and coordinates are set together by the map dialog, the
        // current-location flow and place search.
        if ((model.latitude.isNullOrEmpty() || model.latitude.isNullOrEmpty())
            || model.address.isNullOrEmpty()
        ) {
            showToast(mainActivity, resources.getString(R.string.you_have_to_choose_address))
            return
        }
        // Time is checked before date, so a scheduled order with neither reports the missing time.
        if (model.type.equals("SCHEDULED", true)) {
            if (time_schedule.isNullOrEmpty()) {
                showToast(mainActivity, resources.getString(R.string.you_have_to_choose_time))
                return
            }
        }
        if (model.type.equals("SCHEDULED", true)) {
            if (date_schedule.isNullOrEmpty()) {
                showToast(mainActivity, resources.getString(R.string.you_have_to_choose_date))
                return
            }
        }
        // Empty until the spinner or setDuration fills it.
        if (model.duration.isNullOrEmpty()) {
            showToast(mainActivity, resources.getString(R.string.you_have_to_choose_duration))
            return
        }

        // Remote lessons accept only card payment; the remote radios hide cash for this reason.
        if (model.is_remote == "1" && !requireView().findViewById<RadioButton>(R.id.credit).isChecked) {
            showToast(
                mainActivity,
                resources.getString(R.string.Please_choose_a_payment_method)
            )
            return
        }

        // A remote order stops here only when payment_brand is exactly false; null lets the order
        // through. supportsRecurring is handed paymentBrandList, so paymentBrandList must be
        // initialized before this point.
        if (model.is_remote == "1" && model.payment_brand == false
        ) {
            // Shows the recurring-payment notice anchored to the order button and ends the
            // attempt.
            supportsRecurring(
                mainActivity,
                requireView().findViewById<Button>(R.id.create_order),
                paymentBrandList
            )
            return
        }

        if (model.type.equals("SCHEDULED", true)) {
            // Date first, then a space, then the time, exactly as the pickers wrote them.
            model.due_date = "$date_schedule $time_schedule"
        }

        // The loading indicator is hidden in both callbacks.
        showLoading(mainActivity)
        createOrderDisposable =
            ApiService.create()
                .createOrder(model)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({
                    // Success covers both an accepted order and one the server returns already
                    // CANCELED.
                    if (it.message.equals("success", true)) {
                        // Remote orders are logged to analytics twice with currency SAR and value
                        // 0; is_remote may arrive as "1" or "true".
                        if (model.is_remote == "1" || model.is_remote == "true") {
                            activity?.let { it1 ->
                                logSelectContent(
                                    it1,
                                    "SAR",
                                    model.subject_id,
                                    model.payment_method,
                                    model.type,
                                    0.0
                                )
                            }
                            activity?.let { it1 ->
                                Log_SelectContent(
                                    it1,
                                    "SAR",
                                    model.subject_id,
                                    model.payment_method,
                                    model.type,
                                    "0.0"
                                )
                            }
                        }
                        // Reset the order form to its defaults
                        model.payment_method = "cash"
                        // The view's radios, tiles and texts are reset by hand so they match the
                        // defaults written into model.
                        model.subject_id = null
                        requireView().findViewById<TextView>(R.id.subject_choose).text = ""
                        model.customer_notes = ""
                        model.payment_method_id = ""
                        model.payment_brand = null
                        requireView().findViewById<TextView>(R.id.time_text).text = resources.getString(R.string.time)
                        requireView().findViewById<TextView>(R.id.date_text).text = resources.getString(R.string.date)
                        model.type = "NOW"
                        requireView().findViewById<RadioButton>(R.id.schedule).isChecked = false
                        model.due_date = ""
                        clearChoose()
                        model.gender = ""
                        requireView().findViewById<RelativeLayout>(R.id.choose1).background =
                            resources.getDrawable(R.drawable.background_with_black)
                        requireView().findViewById<TextView>(R.id.choose1_text)
                            .setTextColor(resources.getColor(android.R.color.white))
                        model.payment_method = "cash"
                        model.payment_method_id = ""
                        requireView().findViewById<RadioButton>(R.id.credit).isChecked = false
                        model.is_remote = "0"
                        requireView().findViewById<RelativeLayout>(R.id.CashGone).visibility =
                            View.VISIBLE
                        requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked =
                            true
                        requireView().findViewById<RadioButton>(R.id.remoteVideo).isChecked = false
                        requireView().findViewById<LinearLayout>(R.id.card_logo).visibility = View.GONE
                        requireView().findViewById<RadioButton>(R.id.cash).isChecked = true
                        // Rebuilds the sheet so it follows the reset model. It runs before the
                        // notes field is cleared; the emptied text then returns early in the notes
                        // subscription.
                        initBottomSheet()
                        requireView().findViewById<EditText>(R.id.notes).setText("")
                        // Collapses the form so the order panels can take over.
                        sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                        // A CANCELED order means no teacher was found, so no chat room is made and
                        // no refresh is needed.
                        if (it.data?.order?.type == "CANCELED") {
                            SimpleDialog(
                                mainActivity,
                                requireView().findViewById<ImageView>(R.id.menu),
                                resources.getString(R.string.sorry2),
                                resources.getString(R.string.no_teachers_available)
                            )
                        } else {
                            // The chat room is named by the order id, the name openMyRoom later
                            // searches for; a missing id names it "".
                            createRoom(it.data?.order?.order_id ?: "")
                            hasOrder()
                        }
                    } else if (it.errors?.global != null && it.errors?.global == "you_cannot_request_a_lesson_unless_you_pay_your_debt") {
                        showToast(
                            mainActivity,
                            resources.getString(R.string.you_cannot_request_a_lesson_unless_you_pay_your_debt)
                        )
                    } else if (!it.errors?.global.isNullOrEmpty()
                        && !it.errors?.global.equals("validation_error", false)
                    ) {
                        // Any other server code is shown as raw text.
                        showToast(mainActivity, it.errors?.global ?: "")
                    } else if (it.errors?.global.equals("validation_error", false)) {
                        if (!it.errors?.due_date.isNullOrEmpty()) {
                            showToast(
                                mainActivity,
                                it.errors?.due_date ?: "",
                                ToastableType.Warning
                            )
                        }
                    } else if (it.errors?.global == "token_invalid") {
                        DatabaseHelper.getHelper(mainActivity)
                            .deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        showToast(
                            mainActivity,
                            resources.getString(R.string.token_not_provided)
                        )
                        mainActivity.finishAffinity()
                        mainActivity.startActivity(Intent(mainActivity, AccountActivity::class.java))
                        mainActivity.animateStart()
                    } else {
                        showToast(mainActivity, resources.getString(R.string.someError))
                    }
                    // The loading indicator is hidden on every result, including the error
                    // branches.
                    createOrderDisposable?.dispose()
                    mainActivity.dissmisLoading()
                }, {
                    Log.e("Throwable", it.toString())
                    createOrderDisposable?.dispose()
                    mainActivity.dissmisLoading()
                })
    }

    /**
     * Called once the location permission for the picker (code 1005) is granted; it only opens the
     * dialog.
     */
    fun applyIfLocationEnabled() {
        showSelectLocationDialog()
    }


    /**
     * Opens a full-screen map dialog for choosing the lesson address. It keeps centeredLocation as
     * the pick, and OK writes it and its reverse-geocoded address into model.
     */
    private fun showSelectLocationDialog() {
        val dialog = AlertDialog.Builder(mainActivity, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_select_location, null)
        dialog.setView(dialogView)
        val alertDialog = dialog.create()

        // Starts from the model's coordinates, or (0,0) when none are set.
        centeredLocation = LatLng(model.latitude?.toDouble() ?: 0.0, model.longitude?.toDouble() ?: 0.0)


        // Cancel plays the closing reveal animation with the dialog passed, and changes nothing in
        // model.
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, false, alertDialog)
        }

        // OK writes the coordinates first, so a failing geocode below still leaves them saved.
        dialogView.findViewById<Button>(R.id.ok).setOnClickListener {
            try {
                centeredLocation?.let {
                    model.latitude = it.latitude.toString()
                    model.longitude = it.longitude.toString()
                }

                // Uses the device locale, so address lines come in the user's language.
                val gcd = Geocoder(mainActivity, Locale.getDefault())
                // Asks for a single result.
                val addresses: List<Address> = gcd.getFromLocation(centeredLocation?.latitude ?: 0.0, centeredLocation?.longitude ?: 0.0, 1)

                // An empty result list throws here; the catch then leaves the address text and
                // city as they were.
                val address = addresses[0].getAddressLine(0)

                requireView().findViewById<AutoCompleteTextView>(R.id.searchAddress).setText(address)
                model.address = address
                // city_id holds the locality name, or the admin area when no locality is known.
                model.city_id = addresses[0].locality
                model.city_id?: run { model.city_id = addresses[0].adminArea }
            }catch (t:Throwable){
                //ignore
            }
            // Closes the dialog whether or not geocoding succeeded.
            requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, false, alertDialog)
        }

        // A MapView inside a dialog gets no lifecycle calls from the fragment, so onCreate and
        // onResume are called by hand before asking for the map.
        fun prepareMap(view: MapView?) {
            view?.apply {

                onCreate(null)

                onResume()

                getMapAsync(SelectLocationMapReadyCallback(this@MainFragment, Ref.BooleanRef().apply { element = true }))

            }
        }

        // The dialog's own map, separate from the fragment's mMapView.
        prepareMap(dialogView.findViewById(R.id.map))

        // The opening reveal starts from the map button.
        alertDialog.setOnShowListener {
            requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, true, null)
        }
        // Back plays the closing animation and consumes the key, so the dialog is not closed
        // twice.
        alertDialog.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (alertDialog != null) {
                    requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, false, alertDialog)
                }
                return@OnKeyListener true
            }
            false
        })
        // No title and a transparent window, so only the layout's own shape shows.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }

        // Showing after the activity's window is gone throws BadTokenException, which is ignored.
        try {
            alertDialog.show()
        }catch (ignore:WindowManager.BadTokenException){}

    }

    /**
     * Runs on the UI thread: animates to location at the shared zoom, then re-checks the location
     * service. With isUpdateMyLocation true this re-places the user's marker at the camera target.
     */
    internal fun moveCameraToLocation(location: LatLng, isUpdateMyLocation: Boolean = true) {
        mainActivity.runOnUiThread {
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(location, LocationUtil.MapZoom))
            checkLocationService(isUpdateMyLocation)
        }
    }

    /**
     * Refreshes the order on every start, so returning from another screen shows the current
     * status.
     */
    override fun onStart() {
        super.onStart()
        hasOrder()
    }

    /**
     * Slides a teacher's marker to finalPosition over 3000 ms on the fragment's handler. A null
     * marker still runs the frames but moves nothing.
     */
    internal fun moveTeacher(marker: Marker?, finalPosition: LatLng){

        val startPosition = marker?.position
        // uptimeMillis does not jump when the wall clock changes, so the animation length stays
        // steady.
        val startTime = SystemClock.uptimeMillis()
        val duration = 3000

        var hideMarker = false

        var runnable: Runnable? = null

        // Linear movement from the start to the final position, re-posted every 16 ms until done
        runnable = object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - startTime
                // The fraction of the 3 seconds gone; after 1500 ms t is 0.5, putting the marker
                // halfway between start and end.
                val t = elapsed / duration.toFloat()
                startPosition?.let {
                    val lng = t * finalPosition.longitude + (1 - t) * startPosition.longitude
                    val lat = t * finalPosition.latitude + (1 - t) * startPosition.latitude
                    val latLng = LatLng(lat, lng)

                    marker?.position = latLng
                }

                // Frames repeat every 16 ms, about 60 per second, until t reaches 1.
                if (t < 1) {
                    runnable?.let { handler.postDelayed(it, 16) }
                } else {
                    marker?.isVisible = !hideMarker
                }
            }
        }

        // The first frame is posted through TeacherMoveStartRunnable, which receives the frame
        // runnable wrapped in an ObjectRef.
        handler.post(TeacherMoveStartRunnable(Ref.ObjectRef<Runnable?>().apply { element = runnable }))
    }

    /**
     * Marker creation runs on the UI thread, as map changes need; any exception is dropped.
     */
    internal fun addTeacher(id: String, finalPosition: LatLng, teacherProfileImage: String) {
        try {
            mainActivity.runOnUiThread(AddTeacherRunnable(this, teacherProfileImage, finalPosition, id))
        }catch (ignore:Exception){}
    }

    /**
     * Hides matching markers rather than removing them; they stay in mMarkers until orderProcess
     * clears the list.
     */
    internal fun removeTeacher(id: String) {
        mMarkers.forEach { marker ->
            if (marker?.title == id){
                marker?.let {
                    it.isVisible = false
                }
            }
        }
    }

    /**
     * Writes finalPosition's address and coordinates into model at once, then animates the user's
     * marker there over 3000 ms with ease-in and ease-out timing.
     */
    private fun moveMarker(myMarker: Marker, finalPosition: LatLng){
        val startPosition = myMarker.position

        // The address is looked up before the animation starts, so the search field shows it at
        // once.
        val address = LocationUtil.getAddress(mainActivity, finalPosition)
        requireView().findViewById<AutoCompleteTextView>(R.id.searchAddress).setText(address)
        model.address = address
        model.latitude = finalPosition.latitude.toString()
        model.longitude = finalPosition.longitude.toString()

        // A fresh handler per call, so this animation cannot be cancelled together with the
        // teacher animations.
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
                // Eases the motion: a time fraction of 0.25 gives about 0.146 of the distance, and
                // 0.5 gives exactly half.
                val t = interpolator.getInterpolation(fraction)
                val lng = t * finalPosition.longitude + (1 - t) * startPosition.longitude
                val lat = t * finalPosition.latitude + (1 - t) * startPosition.latitude
                myMarker.position = LatLng(lat, lng)

                // Stops on the raw time fraction, not the eased one.
                if (fraction < 1) {
                    runnable?.let { handler.postDelayed(it, 16) }
                } else {
                    myMarker.isVisible = !hideMarker
                }
            }
        }

        handler.post(MarkerAnimationStartRunnable(Ref.ObjectRef<Runnable?>().apply { element = runnable }))
    }

    /**
     * Explains that location permission is needed. Retry runs funResult, then closes with the
     * reveal animation; cancel only closes.
     */
    private fun showRequestPermissionDialog(funResult: () -> Unit){
        val dialog = AlertDialog.Builder(mainActivity, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_request_permission, null)
        dialog.setView(dialogView)
        val alertDialog = dialog.create()

        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }

        // Resets centeredLocation to the model's coordinates, or (0,0).
        centeredLocation = LatLng(model.latitude?.toDouble() ?: 0.0, model.longitude?.toDouble() ?: 0.0)

        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.openMap).revealShow(dialogView, false, alertDialog)
        }

        dialogView.findViewById<Button>(R.id.retry).setOnClickListener {
            // funResult runs before the dialog closes, so a permission prompt it raises can appear
            // over the closing animation.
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

        // Repeats the window setup done just above; calling it twice before show has no further
        // effect.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }

        try {
            alertDialog.show()
        }catch (ignore:WindowManager.BadTokenException){}
    }

    /**
     * Uses request code 1003, so a prompt's answer returns to onRequestPermissionsResult, which
     * retries this check. CheckMapPermissionAction runs only once both permissions are held.
     */
    internal fun checkMapPermission(funResult: () -> Unit) {
        checkPermission(CheckMapPermissionAction(this, funResult), 1003)
    }

    /**
     * Handles three request codes: 1002 (current location), 1003 (map setup) and 1005 (address
     * picker). Other codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            1002, 1003 ->{
                // An empty result array means the request was interrupted. It is treated like a
                // denial: a snackbar whose action retries the same code.
                grantResults.takeIf { it.isNotEmpty() }?.let { f ->
                    f.firstOrNull{
                        it != PackageManager.PERMISSION_GRANTED
                    }?.let {
                        mainActivity.showSnakbar(
                            requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id,
                            resources.getString(R.string.thisPermissionIsReq),
                            onAction = PermissionRetrySnackbarAction(
                                this,
                                requestCode
                            )
                        )
                    }?: run {
                        // With every permission granted, 1003 re-runs the map check, which now
                        // passes and builds the map, and 1002 re-runs the location check.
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
                        onAction = PermissionRetrySnackbarAction(this, requestCode)
                    )
                }
            }
            // For the address picker, a denial shows the explaining dialog with a retry, and a
            // grant opens the picker.
            1005 ->{
                grantResults.takeIf { it.isNotEmpty() }?.let { f ->
                    f.firstOrNull{
                        it != PackageManager.PERMISSION_GRANTED
                    }?.let {
                        showRequestPermissionDialog(PopPermissionRetryAction(this@MainFragment))

                    }?: run { applyIfLocationEnabled() }
                }?: run { showRequestPermissionDialog(PopPermissionAction(this)) }
            }
        }
    }


    /**
     * Loads the coupons the user may apply and rebuilds the sheet with them. Errors are dropped,
     * leaving the coupon section hidden.
     */
    private fun getCoupons() {

        fun onResponse(it: CouponsResult) {

            if (it.message == "success") {
                // Cleared and refilled in place, because the coupon adapter holds this same list.
                coupons?.clear()
                coupons?.addAll(it.data?.coupons ?: arrayListOf())
                // The coupon section of the sheet is built from the list, so it is set up again.
                initBottomSheet()
            }

            // Disposes whether or not the message was success.
            couponsDisposable?.dispose()
        }

        fun onFailure(it: Throwable) {

            couponsDisposable?.dispose()
        }

        couponsDisposable =
            ApiService.Factory.create().getCoupons().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    onResponse(it)
                }, {
                    onFailure(it)
                })

    }


        /**
         * Re-enables the current-location card. If a saved position exists, it draws the user's
         * marker there, moves the camera and writes its address and coordinates into model. Every
         * error is dropped.
         */
        internal fun enabledLocation() {
            try {
                // Undoes the disable done when the card was tapped, so the user can tap again.
                requireView().findViewById<CardView>(R.id.currentLocation).isEnabled = true
                // Copied to a local so it cannot change while the marker bitmap is built.
                val mLatLng: LatLng? = userLocation
                if (mLatLng != null) {
                    // The marker icon is built from the user's image; an empty string is passed
                    // when there is none.
                    createCustomMarker(mainActivity, user?.image ?: ""){



                        // The map may still be loading when the bitmap is ready; then nothing is
                        // placed.
                        if (mMap != null) {

                            // Removing first keeps a single user marker on the map.
                            mMarker?.remove()
                            mMarker = null



                            val markerOption = MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(it)))
                                .position(mLatLng)
                            mMarker = mMap?.addMarker(markerOption)

                            // Hides the centre pin so only the marker shows the position.
                            requireView().findViewById<ImageView>(R.id.black_centered_point)?.visibility = View.INVISIBLE
                            // The marker already sits at mLatLng, so the animation does not move
                            // it; the call mainly writes the address and coordinates into model.
                            moveMarker(mMarker!!, mLatLng)



                            // Moves the camera to the same point at the shared zoom.
                            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, LocationUtil.MapZoom))


                            val address = LocationUtil.getAddress(mainActivity, mLatLng)
                            requireView().findViewById<AutoCompleteTextView>(R.id.searchAddress)
                                .setText(address)

                            model.address = address
                            model.latitude = mLatLng.latitude.toString()
                            model.longitude = mLatLng.longitude.toString()


                        }
                    }

                }
            } catch (e: Throwable) {
            }
        }

        /**
         * Only invokes funResult, right away.
         */
        internal fun enabledMapLocation(funResult: () -> Unit) {

            funResult()

        }




    /**
     * Sets up the greeting image, the current-location, menu and notification buttons.
     */
    private fun initViews() {



        requireView().findViewById<ImageView>(R.id.hi_image)?.let {
            it.loadResourceImage(R.drawable.gif1)
        }

        // Disables the card until enabledLocation turns it back on, so repeated taps do not stack
        // location checks.
        requireView().findViewById<CardView>(R.id.currentLocation).setOnClickListener {
            firstCurrentLocation = true
            requireView().findViewById<CardView>(R.id.currentLocation).isEnabled = false
            checkPermission()
        }






        // Loads the side menu's data before opening the drawer from the start edge.
        requireView().findViewById<ImageView>(R.id.menu).setOnClickListener {
            mainActivity.getSideData()
            mainActivity.findViewById<DrawerLayout>(R.id.drawer_layout)
                .openDrawer(Gravity.START)

        }

        //Card_notification
        requireView().findViewById<ImageView>(R.id.my_notification).setOnClickListener {
            mainActivity.startActivity(
                Intent(
                    mainActivity, NotificationListActivity::class.java
                )
            )
            // Clears the unread count locally and hides the badge; getUserData reads the real
            // count again on resume.
            user?.new_notifications = "0"
            requireView().findViewById<CardView>(R.id.card_notification).visibility = View.GONE
        }



    }

    /**
     * Reads the user stored on the device; getUserData calls this after saving a fresh copy.
     */
    private fun initUser() {
        user = getUser()
    }




    /**
     * Disposes and re-creates all nine push-event subscriptions. Every handler ends by calling
     * this method, so after any event every subscription is new. A fresh subscription also resets
     * distinctUntilChanged, so the same payload arriving twice is delivered again.
     */
    private fun initEvents() {

        // Disposing first keeps a repeated call from leaving two live subscriptions to the same
        // event.
        no_provider_in_your_placeDisposable?.dispose()
        SerivceFinishedDisposable?.dispose()
        ComplaintHasArisenDisposable?.dispose()
        updateScreenDisposable?.dispose()
        provider_start_orderDisposable?.dispose()
        provider_end_orderDisposable?.dispose()
        PaidSuccessfullyDisposable?.dispose()
        OrderCancelDisposable?.dispose()
        event_order_was_canceled_disposable?.dispose()

        // The two cancel events both show the same not-accepted dialog; only this one also
        // refreshes the order.
        event_order_was_canceled_disposable = Events.event_order_was_canceled()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe({
                // The dialog stops the arrival countdown itself.
                showCancelDialog()
                hasOrder()
                initEvents()

            }, {
            })

        // Shows the dialog without refreshing, so the screen keeps its panels until another event
        // or start.
        OrderCancelDisposable = Events.eventOrderCanceled()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe({

                showCancelDialog()
                initEvents()

            }, {
            })


        // After a payment the order is refreshed to leave the bill state.
        PaidSuccessfullyDisposable = Events.event_paid_success()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe({
                hasOrder()
                initEvents()

            }, {
            })

        // No teacher nearby: an info toast, then a refresh that brings back the form.
        no_provider_in_your_placeDisposable =
            Events.event_no_provider_in_your_place().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    showToast(
                        mainActivity,
                        resources.getString(R.string.there_are_no_teachers_now),
                        ToastableType.Info
                    )
                    hasOrder()
                    initEvents()
                }, {
                })

        // A finished lesson stops the lesson clock, loads the order bill, and refreshes.
        SerivceFinishedDisposable =
            Events.eventSerivceFinished().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({


                    // Drops every pending lesson clock tick.
                    timerHandler.removeCallbacksAndMessages(null)

                    // The event payload is parsed as order JSON only to read order_id; a payload
                    // Gson cannot map gives null and an order URL with "null".
                    getData(
                        Gson().fromJson(
                            it, HasOrderResult.Data.Order::class.java
                        )?.order_id
                    )

                    hasOrder()
                    initEvents()
                    // Marks the picked offer as over.
                    teacherOfferPicked = false
                    pickedOfferCanceled = true

                }, {
                })

        // A generic refresh event.
        updateScreenDisposable =
            Events.eventUpdateScreen().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    hasOrder()
                    initEvents()
                }, {
                })

        // A complaint ends the lesson; its payload text is shown as the reason.
        ComplaintHasArisenDisposable =
            Events.eventComplaintHasArisen().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    teacherIsHere = true
                    hasOrder()
                    initEvents()
                    // The raw event payload becomes the dialog's second line.
                    showCancel(it)

                    teacherOfferPicked = false
                    pickedOfferCanceled = true


                }, {
                })

        // The teacher started the lesson; the refresh shows the clock or the online panel.
        provider_start_orderDisposable =
            Events.event_event_provider_start_order().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    hasOrder()
                    initEvents()

                }, {
                })
        // Delivered and ended lessons both only refresh.
        provider_end_orderDisposable =
            Events.eventSerivceDelivered().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({

                    hasOrder()
                    initEvents()
                }, {
                })


    }

    /**
     * Loads one finished order and settles its payment: a recurring card is charged again, another
     * card goes to the checkout, and cash needs nothing. Every branch opens the rating flow.
     */
    private fun getData(order_id: String?) {
        var disposable: Disposable? = null
        // Closes the keyboard before the bill or rating dialogs appear.
        hideKeyboard(mainActivity)
        fun onResponse(it: PreviousOrdersResult) {


            if (it.message == "success") {


                // Only the first order is used; the request asks for a single order id.
                val order = it.data?.orders?.get(0)




                // Recurring card payments are charged again; other card payments go to the paid screen
                if (!order?.payment_amount_due.isNullOrEmpty() && !order?.payment_method_id.isNullOrEmpty()
                    && order?.payment_method == "credit_card" && order.supports_recurring == true
                ) {
                    // Charges the saved card for the amount due, then paidMoney records the
                    // payment against this order id.
                    repeatedPayment(
                        order.payment_amount_due!!,
                        order.payment_method_id!!,
                        order.order_id ?: ""
                    )

                    // The rating dialog opens without waiting for the charge's result.
                    getRatingOption(order)

                } else if (order?.supports_recurring == false && order.payment_method == "credit_card") {
                    getRatingOption(order)
                    // MainActivity pays the checkout's amount as the debt it settles.
                    MainActivity.money = order.payment_amount_due!!.toFloat()
                    // The amount due is stored in MainActivity.money and also passed to the
                    // checkout, e.g. "120.0" becomes 120.0f.
                    customerPaid(order.payment_amount_due!!)
                } else {
                    // Cash and missing payment data only lead to rating.
                    getRatingOption(order)
                }


                // Drops the countdown reference; its pending ticks stay on descendingTimerHandler.
                runnableCodeForDescendingTimer = null






            } else {
                // Only token_invalid is handled; any other error, or none, does nothing.
                it.errors?.global.let { globalError ->
                    when (globalError) {

                        "token_invalid" -> {
                            DatabaseHelper.getHelper(mainActivity).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)



                            showToast(
                                mainActivity,
                                resources.getString(
                                    R.string.token_not_provided
                                )
                            )

                            mainActivity.finishAffinity()



                            mainActivity.startActivity(
                                Intent(
                                    mainActivity, AccountActivity::class.java
                                )
                            )
                            mainActivity.animateStart()
                        }

                    }
                }
            }

            disposable?.dispose()

        }

        // Errors only dispose the subscription; nothing is shown.
        fun onFailure(it: Throwable) {

            disposable?.dispose()

        }


        // The id goes into the query string; a null id is written as the text null.
        val ordersUrl = "${BaseApi.url}orders?order_id=$order_id"

        disposable = ApiService.Factory.create().getOrders(ordersUrl)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe({
                onResponse(it)
            }, {
                onFailure(it)
            })
    }


    /**
     * Loads the rating choices, then opens the bill and rating dialog for order. Any other failure
     * refreshes the order instead.
     */
    private fun getRatingOption(order: HasOrderResult.Data.Order?) {
        mainActivity.showLoading()
        var disposable: Disposable? = null
        disposable = ApiService.create().getRatingOptions()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(Consumer<RatingOptionsResult> {
                if (it.message.equals("success", true)) {
                    // An empty list still opens the dialog, with only the hint in the spinner.
                    ratingOptions = it.data?.rating_options ?: arrayListOf()
                    showRatingDialog(order)
                } else {
                    when(it.errors?.global){
                        "token_invalid" -> {
                            DatabaseHelper.getHelper(mainActivity).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            mainActivity.showToast(resources.getString(R.string.token_not_provided))
                            mainActivity.finishAffinity()
                            mainActivity.startActivity(Intent(mainActivity, AccountActivity::class.java))
                            mainActivity.animateStart()
                        }
                        else -> {
                            mainActivity.showToast(mainActivity.resources.getString(R.string.someError))
                            // A failure falls back to a refresh, so the screen leaves the finished
                            // order.
                            hasOrder()
                        }
                    }

                }
                dissmisLoading(mainActivity)
                disposable?.dispose()
            }, Consumer {
                // A network error also refreshes the order.
                hasOrder()
                dissmisLoading(mainActivity)
                disposable?.dispose()
                Log.e("Throwable", it.toString())
            })
    }

    /**
     * Shows the bill of a finished order with a star rating, a reason spinner and submit.
     * Submitting is done by RatingClickListener, which receives the bar, the order and the dialog.
     */
    private fun showRatingDialog(orderReview: HasOrderResult.Data.Order?) {
        val layoutInflater = this.layoutInflater
        val builder = AlertDialog.Builder(mainActivity, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_bill_rating, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // All bill values are shown as the server sent them.
        dialogView.findViewById<TextView>(R.id.payment_date).text = orderReview?.date
        dialogView.findViewById<TextView>(R.id.hour_of_lesson).text = orderReview?.time_spent_serving
        // Any method other than credit_card shows as cash.
        dialogView.findViewById<TextView>(R.id.payment_method).text = if (orderReview?.payment_method == "credit_card") resources.getString(R.string.credit) else resources.getString(R.string.cash)
        dialogView.findViewById<TextView>(R.id.cost_per_hour).text = orderReview?.cost_per_hour
        dialogView.findViewById<TextView>(R.id.order_id).text = orderReview?.order_id
        dialogView.findViewById<TextView>(R.id.payment_amount).text = orderReview?.payment_amount_due
        // The app share and VAT rows are never shown here.
        dialogView.findViewById<RelativeLayout>(R.id.app_percent_section).visibility = View.GONE
        dialogView.findViewById<RelativeLayout>(R.id.vat_section).visibility = View.GONE

        val close = dialogView.findViewById<RelativeLayout>(R.id.close_dialog)
        close.setOnClickListener(RatingSpinnerClickListener(dialogView))


        /***************spinner ************/
        val spinner = dialogView.findViewById<Spinner>(R.id.rating_spinner)
        // The hint text sits above the option names in the spinner.
        val defaultSpinnerAdapter = mainActivity.getDefaultSpinnerAdapter(resources.getString(R.string.choose_rating_type),
            ratingOptions?.map { it?.option }?.toMutableList() ?: arrayListOf())
        NorsariaSpinner(spinner, defaultSpinnerAdapter,
            object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    // The selected position indexes ratingOptions directly.
                    rating_option_id = ratingOptions!![position]?.rating_option_id
                }
            }, resources.getColor(R.color.colorHint))

        // Shows the word for the current star count.
        var type_of_rating = dialogView.findViewById<TextView>(R.id.type_of_rating)

        val ratingBar = dialogView.findViewById<RatingBar>(R.id.ratingBar)
        ratingBar.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(ratingBars: RatingBar, rating: Float, fromUser: Boolean) {
                // Whole stars 1 to 5 map to words from very bad to excellent, and 0 clears the
                // text; any other value leaves the previous word.
                when(rating){
                    0f -> type_of_rating.text = ""
                    1f -> type_of_rating.text = resources.getText(R.string.very_bad)
                    2f -> type_of_rating.text = resources.getText(R.string.bad)
                    3f -> type_of_rating.text = resources.getText(R.string.good)
                    4f -> type_of_rating.text = resources.getText(R.string.very_good)
                    5f -> type_of_rating.text = resources.getText(R.string.excellent)
                }
            }
          }

        val submit = dialogView.findViewById<Button>(R.id.submit)
        // The rating bar is passed in an ObjectRef.
        submit.setOnClickListener(RatingClickListener(this, Ref.ObjectRef<RatingBar>().apply { element = ratingBar }, orderReview, alertDialog))

        // Opening and closing reveals start from the main container.
        alertDialog?.setOnShowListener {
            val coordinator =  requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            coordinator.revealShow(dialogView, true, null)
        }
        // Back plays the closing reveal, dismisses and consumes the key.
        alertDialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                val coordinator =  requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                coordinator.revealShow(dialogView, false, alertDialog)
                alertDialog.dismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        try {
            alertDialog.show()
        } catch (e: WindowManager.BadTokenException) {
        }

    }




    /**
     * Asks the server for the current order and switches the screen. No order shows the order form
     * and re-centres on the user; an order hides the form and goes to orderProcess. Session errors
     * sign the user out.
     */
    internal fun hasOrder() {

        var disposable: Disposable? = null
        // Shared with the error consumer, which disposes the failed subscription.
        val hasDisposable = Ref.ObjectRef<Disposable?>()
        // Loading is hidden in both the success and error consumers.
        showLoading(mainActivity)
        hideKeyboard(mainActivity)
        // HasOrderErrorConsumer receives hasDisposable so it can dispose the failed subscription.
        disposable = ApiService.create().hasOrder()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({ has_order_model ->
                    when {
                        has_order_model.message == "success" -> {

                            // The success path depends only on whether an order is present.
                            when (has_order_model.data?.order) {

                                null ->
                                    // show new shadow and bottom sheet container
                                {
                                    // Clearing the order before the current-location click lets
                                    // checkLocationService place the user's marker again.
                                    myCurrentOrder = null
                                    bottom_sheet_new?.visibility = View.VISIBLE
                                    shadow_bottom_new?.visibility = View.VISIBLE
                                    ONLINE_LESSON_NEW?.visibility = View.GONE
                                    on_the_way_section_new?.visibility = View.GONE
                                    // A sheet left from RECEIVING_OFFERS is closed.
                                    bottomSheetDialog?.dismiss()

                                    // remove old markers
                                    startMarker?.remove()

                                    // show center point
                                    showCenteredPoint()

                                    // move the map back to the current location
                                    requireView().findViewById<CardView>(R.id.currentLocation).callOnClick()

                                    // show point on the middle of map
                                    showCenteredPoint()

                                }
                                else ->
                                // hide shadow and bottom sheet container
                                {
                                    // Stored before orderProcess, which reads the status, teacher
                                    // and ids from it.
                                    myCurrentOrder = has_order_model.data!!.order
                                    bottom_sheet_new?.visibility = View.GONE
                                    shadow_bottom_new?.visibility = View.GONE
                                    on_the_way_section_new?.visibility = View.GONE
                                    ONLINE_LESSON_NEW?.visibility = View.GONE
                                    bottomSheetDialog?.dismiss()

                                    // handle current order
                                    orderProcess()

                                    // remove old markers
                                    mMarker?.remove()
                                    // The user's marker is dropped while an order runs; the
                                    // order's own marker takes its place.
                                    mMarker = null

                                    // hide center point
                                    hideCenteredPoint()

                                    // stop the descending timer
                                    descendingTimerHandler.removeCallbacksAndMessages(null)
                                    // An active order ends any countdown; orderProcess and
                                    // calcTimeByDirection can start a new one.
                                    runnableCodeForDescendingTimer = null
                                }
                            }
                        }
                        // An invalid token and an unverified account both sign out to
                        // AccountActivity with a warning.
                        has_order_model.errors?.global.equals("token_invalid", true) || has_order_model.errors?.global.equals("account_pending_verification", true) -> {
                            Hawk.put("Token", null)
                            saveUser(null)
                            logout(mainActivity)
                            showToast(mainActivity, resources.getString(R.string.token_invalid), ToastableType.Warning)
                            mainActivity.startActivity(Intent(mainActivity, AccountActivity::class.java))
                            mainActivity.finishAffinity()
                        }
                        else -> {
                            when (has_order_model.errors?.global) {
                                "account_is_blocked_by_admin_please_try_again_later" -> {
                                    // A blocked account signs out too, with its own message.
                                    logout(mainActivity)

                                    Hawk.put("Token", null)
                                    saveUser(null)
                                    showToast(mainActivity, resources.getString(R.string.account_is_blocked_by_admin_please_try_again_later), ToastableType.Warning)
                                    mainActivity.startActivity(Intent(mainActivity, AccountActivity::class.java))
                                    mainActivity.finishAffinity()
                                }
                                else -> showToast(mainActivity, resources.getString(R.string.someError))
                            }
                        }
                    }

                    // Only the success path disposes here; the error consumer disposes through
                    // hasDisposable.
                    disposable?.dispose()
                    dissmisLoading(mainActivity)
                }, HasOrderErrorConsumer(this, hasDisposable))
        // Filled in after subscribe returns, because the error consumer is created before the
        // Disposable exists.
        hasDisposable.element = disposable
    }

    /**
     * Wires the in-person and remote lesson choices. In-person shows cash and selects it; remote
     * hides cash and selects credit, which may fetch cards first.
     */
    private fun Remotevideo() {
        // in-person lesson is selected by default
        requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked=true


        // in-person row: select it, show cash option and pick cash
        requireView().findViewById<LinearLayout>(R.id.radio_button_attendingTheTeacher).setOnClickListener{
            // The two radios are not in a group, so each listener sets both by hand.
            requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked=true
            requireView().findViewById<RadioButton>(R.id.remoteVideo).isChecked=false
            requireView().findViewById<RelativeLayout>(R.id.CashGone).visibility=View.VISIBLE
            // "0" is in-person; createOrder reads it to allow cash.
            model.is_remote = "0"
            // callOnClick runs cash's listener directly, so model switches to cash as well as the
            // radio.
            requireView().findViewById<RadioButton>(R.id.cash).callOnClick()

        }

        // in-person radio button: same as its row
        requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).setOnClickListener{
            requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked=true
            requireView().findViewById<RadioButton>(R.id.remoteVideo).isChecked=false
            requireView().findViewById<RelativeLayout>(R.id.CashGone).visibility=View.VISIBLE
            model.is_remote = "0"
            requireView().findViewById<RadioButton>(R.id.cash).callOnClick()

        }


        // remote video row: select it, hide cash option and pick credit
        requireView().findViewById<LinearLayout>(R.id.radio_button_remoteVideo).setOnClickListener{
            requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked=false
            requireView().findViewById<RadioButton>(R.id.remoteVideo).isChecked=true
            requireView().findViewById<RelativeLayout>(R.id.CashGone).visibility=View.GONE
            model.is_remote = "1"
            // Runs the credit listener: with no known card it fetches cards, then switches to
            // credit or falls back to cash.
            requireView().findViewById<RadioButton>(R.id.credit).callOnClick()

        }

        // remote video radio button: same as its row
        requireView().findViewById<RadioButton>(R.id.remoteVideo).setOnClickListener{
            requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked=false
            requireView().findViewById<RadioButton>(R.id.remoteVideo).isChecked=true
            requireView().findViewById<RelativeLayout>(R.id.CashGone).visibility=View.GONE
            model.is_remote = "1"
            requireView().findViewById<RadioButton>(R.id.credit).callOnClick()

        }
    }

    // Updates the bottom sheet, the lesson buttons and the teacher details for the current order status.
    private fun orderProcess() {

        // The teacher markers and the teacher list are cleared before the order is shown.
        for (marker: Marker? in mMarkers!!) marker?.remove()
        // Starts from an empty list before this status's markers are added.
        mMarkers!!.clear()
        teachers!!.clear()

        // Notifies providers about the order over the socket, when one is open.
        mSocket?.provider_notify_user()

        // StartMarkerRunnable runs on the UI thread for every status.
        activity?.runOnUiThread(StartMarkerRunnable(this))
        // Statuses not listed below change nothing beyond the cleared markers.
        when (myCurrentOrder?.status) {


            "RECEIVING_OFFERS" -> {
                // The old sheet is dropped before a new one is built; hasOrder already dismissed
                // it.
                bottomSheetDialog = null

                // The first callback runs when the user cancels the offer and brings back the
                // form; the second moves the camera to the teacher.
                bottomSheetDialog = OffersSheets.getInstance(
                    mainActivity,
                    myCurrentOrder,
                    onCanceledOffer@{
                        bottom_sheet_new?.visibility = View.VISIBLE
                        shadow_bottom_new?.visibility=View.VISIBLE
                        hasOrder()
                    }
                ) mapCamera@{
                    mapCameraMoverFunction()
                }

                // Not cancelable, so the user leaves this state only through an offer choice or a
                // cancel.
                bottomSheetDialog?.isCancelable = false
                bottomSheetDialog?.show(
                    mainActivity.supportFragmentManager,
                    "bottomSheetDialog"
                )
                teacherIsHere = true

            }
            "TEACHER_IS_ON_HIS_WAY", "LESSON_STARTED" -> {


                // For on-the-way and started lessons the teacher panel replaces the offers sheet.
                bottomSheetDialog?.dismiss()
                on_the_way_section_new?.visibility = View.VISIBLE
                ONLINE_LESSON_NEW?.visibility = View.GONE

                // An in-person lesson that has started shows only the running clock.
                if (myCurrentOrder != null &&
                    myCurrentOrder?.status.equals("LESSON_STARTED", true) &&
                    myCurrentOrder?.is_remote == "0"
                ) {


                    start_lesson_new?.visibility = View.GONE
                    cancel_button_new?.visibility = View.GONE
                    massage_button_new?.visibility = View.GONE
                    teacher_call_new?.visibility = View.GONE
                    time_excepted_section_new?.visibility = View.GONE
                    time_display_new?.visibility = View.VISIBLE
                    time_image_new?.loadResourceImage(R.drawable.clock_4)
                    // Clears any earlier clock before initTimer posts a new one, so only one
                    // ticks.
                    timerHandler.removeCallbacksAndMessages(null)
                    initTimer()
                    teacherOfferPicked = false
                    pickedOfferCanceled = true
                }  else {
                    // A teacher who has arrived unlocks the start button and ends the countdown.
                    if (myCurrentOrder?.teacher_arrived == "1") {
                        start_lesson_new?.setOnClickListener(StartLessonClickListener(this))
                        start_lesson_new?.alpha = 1f


                        // Arrival replaces the countdown with a fixed message.
                        descendingTimerHandler.removeCallbacksAndMessages(null);
                        runnableCodeForDescendingTimer = null;
                        requireView().findViewById<TextView>(R.id.time_expected).text =
                            resources.getString(R.string.The_service_provider_is_in_the_desired_location)


                        teacherIsHere = true
                    } else {
                        // Before arrival the button only explains why the lesson cannot start; the
                        // half opacity shows it is locked.
                        start_lesson_new?.setOnClickListener {
                            SimpleDialog(
                                mainActivity,
                                start_lesson_new!!,
                                resources.getString(R.string.sorry2),
                                resources.getString(R.string.you_can_not_start_lesson_until_teacher_has_been_arrived),
                            )
                        }
                        start_lesson_new?.alpha = .5f
                    }

                    // While waiting, chat, call, start and cancel are offered and the clock is
                    // hidden.
                    massage_button_new?.visibility = View.VISIBLE
                    teacher_call_new?.visibility = View.VISIBLE
                    start_lesson_new?.visibility = View.VISIBLE
                    cancel_button_new?.visibility = View.VISIBLE
                    time_display_new?.visibility = View.GONE

                }

                // This runs after the block above, which for a remote order took its else branch.
                // It then hides the on-the-way panel and shows the online-lesson panel instead.
                if (myCurrentOrder != null &&
                    myCurrentOrder?.status.equals("LESSON_STARTED", true) &&
                    myCurrentOrder?.is_remote == "1"
                ) {

                    ONLINE_LESSON_NEW?.visibility = View.VISIBLE
                    bottom_sheet_new?.visibility = View.GONE
                    shadow_bottom_new?.visibility=View.GONE
                    on_the_way_section_new?.visibility = View.GONE
                    // CallTypeClickListener receives this fragment.
                    button2_new?.setOnClickListener(CallTypeClickListener(this))
                    // The phone icon dials the teacher; ACTION_DIAL only fills in the number.
                    imageView7_new?.setOnClickListener {
                        val intent = Intent(Intent.ACTION_DIAL)
                        intent.data = Uri.parse("tel:" + myCurrentOrder?.service_provider?.phone)
                        startActivity(intent)
                    }
                    imageView6_new?.setOnClickListener{
                        openMyRoom()
                    }
                }


                // The teacher panel is filled for both statuses of this branch.
                teacher_image_new?.loadCircleImage(myCurrentOrder?.service_provider?.image)

                // A missing rating shows as 0 stars.
                teacher_rating_bar_new?.rating =
                    (myCurrentOrder?.service_provider?.rating?.toFloat() ?: 0).toFloat()

                teacher_user_name_new?.text = myCurrentOrder?.service_provider?.name

                // Shows the subject name, or nothing when there is no subject.
                teacher_specification_new?.text = myCurrentOrder?.subject.let { it?.name }

                teacher_call_new?.setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + myCurrentOrder?.service_provider?.phone)
                    startActivity(intent)
                }
                massage_button_new?.setOnClickListener {
                    openMyRoom()
                }
                // CancelOrderClickListener receives this fragment.
                cancel_button_new?.setOnClickListener(CancelOrderClickListener(this))
            }
            "TEACHER_IS_READY_FOR_ONLINE_LESSON" -> {
                // The teacher is ready: the online panel shows and button2 starts the lesson
                // directly, with no choice dialog.
                ONLINE_LESSON_NEW?.visibility = View.VISIBLE
                bottom_sheet_new?.visibility = View.GONE
                shadow_bottom_new?.visibility = View.GONE
                on_the_way_section_new?.visibility = View.GONE
                button2_new?.setOnClickListener {
                    startOnlineLesson()
                }
                imageView7_new?.setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + myCurrentOrder?.service_provider?.phone)
                    startActivity(intent)
                }
                imageView6_new?.setOnClickListener{
                    openMyRoom()
                }
            }
        }
    }


    /**
     * Shows the time since the lesson started as 00:MM:SS and schedules TimerRunnable to tick
     * again. A start stamp that does not match the format throws ParseException.
     */
    @Throws(ParseException::class)
    fun initTimer() {
        // The server stamp is read in the device's default time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var startTime = sdf.parse(myCurrentOrder?.start_lesson_timestamp)

        // No order id means no display and no tick.
        if (myCurrentOrder?.order_id != null) {
            // elapsed time since the lesson started, never negative
            val elapsed = Date().time - startTime.time
            // A start stamp in the future counts as 0.
            val difference = (if (elapsed < 0) 0L else elapsed).toDouble()
            // Minutes as a decimal string; the part after the dot becomes seconds. For 125000 ms
            // this gives "2.0833333333333335", so minutes "2".
            var diffMinutes = (difference / (60 * 1000)).toString()
            var diffSeconds = "0"
            if (diffMinutes.contains(".")) {
                diffSeconds = diffMinutes.split(".")[1]
                diffMinutes = diffMinutes.split(".")[0]
                if (diffSeconds.isNotEmpty()) {
                    // The fraction back to seconds: 0.0833333333333335 × 60 gives 5, so the
                    // display reads 00:02:05.
                    val seconds = "0.$diffSeconds".toDouble() * 60
                    diffSeconds = seconds.toInt().toString()
                }
            }
            if (diffSeconds.length > 3)
                diffSeconds = diffSeconds.substring(0, 3)

            // Under one minute the minutes field is forced to 0.
            val currentMinutes: String = if (difference < 60 * 1000)
                "0"
            else diffMinutes

            // Both fields are padded to two digits; the hour part is always 00.
            requireView().findViewById<TextView>(R.id.time).text = arabicToDecimal(("00:" + String.format("%02d", currentMinutes.toInt()) + ":" + String.format("%02d", diffSeconds.toInt())))

            // Posts TimerRunnable one second later with the same start time.
            timerHandler.postDelayed(TimerRunnable(this, Ref.ObjectRef<Date>().apply { element = startTime }), 1_000)
        }
    }

    /**
     * Shows the remaining time as HH:MM:SS and schedules ArrivalTimerRunnable one second later.
     * Null does nothing.
     */
    private fun initDescendingTimerForArrival(timeInSeconds: Int?) {
        if (timeInSeconds == null) return
        var hours = 0
        var minutes = 0
        var seconds = 0
        // Under a minute only seconds are set, e.g. 45 shows 00:00:45.
        if (timeInSeconds < 60)
            seconds = timeInSeconds
        else if (timeInSeconds >= 3600) {
            // An hour or more splits into all three fields: 3725 gives 01:02:05.
            hours = timeInSeconds / 3600    // is hours ( a full hour )
            minutes = (timeInSeconds % 3600) / 60
            seconds = timeInSeconds % 60
        } else {
            // Between one minute and an hour: 754 gives 00:12:34.
            minutes = timeInSeconds / 60
            seconds = timeInSeconds % 60
        }
        requireView().findViewById<TextView>(R.id.time_expected).text = arabicToDecimal(
            (String.format("%02d", hours)) + ":" +
                    String.format("%02d", minutes) + ":" +
                    String.format("%02d", seconds)
        )

        // The task is reused while it exists, so a new duration only changes the displayed start.
        if (runnableCodeForDescendingTimer == null) runnableCodeForDescendingTimer = ArrivalTimerRunnable(this)
        // Pending ticks are cleared first so only one countdown runs.
        descendingTimerHandler.removeCallbacksAndMessages(null)
        descendingTimerHandler.postDelayed(runnableCodeForDescendingTimer!!, 1_000)
    }

    /**
     * Asks the server to start the in-person lesson. Success stops the arrival countdown, and
     * every outcome, error or not, ends with hasOrder.
     */
    internal fun startLesson() {
        var startLessonDisposable: Disposable? = null
        mainActivity.showLoading()
        startLessonDisposable = ApiService.create()
            .startOrder(order_id = myCurrentOrder?.order_id ?: "").observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe(object : Consumer<MainReplay> {
                @Throws(Exception::class)
                override fun accept(replay: MainReplay) {
                    if (replay.message.equals("success", true)) {
                        val replyData = replay.data
                        // Any other success result is shown as a warning with the server's
                        // message.
                        if (replyData?.result == "lesson_has_been_started_successfully") {
                            descendingTimerHandler.removeCallbacksAndMessages(null)
                            runnableCodeForDescendingTimer = null
                        } else
                            mainActivity.showToast(replay.message ?: "", ToastableType.Warning)
                    } else {
                        val invalid = replay.errors?.global
                        if (invalid == "token_invalid") {
                            DatabaseHelper.getHelper(mainActivity).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            mainActivity.showToast(resources.getString(R.string.token_not_provided))
                            mainActivity.finishAffinity()
                            mainActivity.startActivity(Intent(mainActivity, AccountActivity::class.java))
                            animateStart(mainActivity)
                        } else
                            mainActivity.showToast(mainActivity.resources.getString(R.string.someError))
                    }
                    // The refresh shows the clock once the server marks the lesson started.
                    hasOrder()
                    dissmisLoading(mainActivity)
                    startLessonDisposable?.dispose()
                }
            }, object : Consumer<Throwable> {
                @Throws(Exception::class)
                override fun accept(t: Throwable) {
                    // A network error still refreshes, so the screen follows the server's state.
                    hasOrder()
                    dissmisLoading(mainActivity)
                    startLessonDisposable?.dispose()
                    Log.e("Throwable", t.toString())
                }
            })
    }

    /**
     * Starts the remote lesson with the same request and handling as startLesson; button2 calls it
     * when the teacher is ready online.
     */
    private fun startOnlineLesson() {
        var startLessonDisposable: Disposable? = null
        mainActivity.showLoading()
        startLessonDisposable = ApiService.create()
            .startOrder(order_id = myCurrentOrder?.order_id ?: "")
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe(object : Consumer<MainReplay> {
                @Throws(Exception::class)
                override fun accept(replay: MainReplay) {
                    if (replay.message.equals("success", true)) {
                        val replyData = replay.data
                        // Success stops the arrival countdown; other results warn with the
                        // server's message.
                        if (replyData?.result == "lesson_has_been_started_successfully") {
                            descendingTimerHandler.removeCallbacksAndMessages(null)
                            runnableCodeForDescendingTimer = null
                        } else
                            mainActivity.showToast(replay.message ?: "", ToastableType.Warning)
                    } else {
                        val invalid = replay.errors?.global
                        if (invalid == "token_invalid") {
                            DatabaseHelper.getHelper(mainActivity).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            mainActivity.showToast(resources.getString(R.string.token_not_provided))
                            mainActivity.finishAffinity()
                            mainActivity.startActivity(Intent(mainActivity, AccountActivity::class.java))
                            animateStart(mainActivity)
                        } else
                            mainActivity.showToast(mainActivity.resources.getString(R.string.someError))
                    }
                    // Every outcome refreshes the order.
                    hasOrder()
                    dissmisLoading(mainActivity)
                    startLessonDisposable?.dispose()
                }
            }, object : Consumer<Throwable> {
                @Throws(Exception::class)
                override fun accept(t: Throwable) {
                    hasOrder()
                    dissmisLoading(mainActivity)
                    startLessonDisposable?.dispose()
                    Log.e("Throwable", t.toString())
                }
            })
    }

    /**
     * Code 2020 (card screen) reloads cards whatever the result. The location codes retry or offer
     * a snackbar retry, and 205 with OK refreshes the order.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Checked apart from the chain below, so it applies to every result code.
        if (requestCode == 2020)
            getPaymentData()
        // Location settings turned on: re-run the location check; cancelled: a snackbar whose
        // action taps the current-location card again.
        if (requestCode == LocationUtil.LocationCode && resultCode == Activity.RESULT_OK) {
            checkPermission()

        } else if (requestCode == LocationUtil.LocationCode && resultCode == Activity.RESULT_CANCELED)
            mainActivity.showSnakbar(requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id, resources.getString(R.string.thisPermissionIsReq), onAction = {
                requireView().findViewById<CardView>(R.id.currentLocation).performClick()
            } )

        else if (requestCode == 251 && resultCode == Activity.RESULT_OK)
            // Code 251 is the one the location check uses for settings; OK retries at once, cancel
            // offers a snackbar retry.
            checkPermission()

        else if (requestCode == 251 && resultCode == Activity.RESULT_CANCELED)
            mainActivity.showSnakbar(requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id, resources.getString(R.string.thisPermissionIsReq), onAction = {
                checkPermission()
            } )

        else if (requestCode == 252 && resultCode == Activity.RESULT_OK)
            // Code 252 belongs to the map setup; OK retries the map build.
            checkMapPermission { initMapWithPermission() }

        else if (requestCode == 252 && resultCode == Activity.RESULT_CANCELED)
            // Cancelled map setup offers a retry that, once permission is held, shows the address
            // skeleton and clears the address text.
            mainActivity.showSnakbar(requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id, resources.getString(R.string.thisPermissionIsReq), onAction = {
                checkMapPermission {
                    requireView().findViewById<View>(R.id.addressSkeletonScreen).isVisible = true
                    requireView().findViewById<TextView>(R.id.addressText).text = ""
                }
            } )
        else if (requestCode == 205 && resultCode == Activity.RESULT_OK){
            // Code 205 with OK refreshes the order.
            hasOrder()
        }
    }

    /**
     * Loads the account when the sheet opens. If the server reports a debt and that the user
     * cannot order, it opens payment of that debt.
     */
    private fun getAccount() {
        var disposable: Disposable? = null
        disposable = ApiService.create().getAccount()
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe(object : Consumer<AccountResult> {
                @Throws(Exception::class)
                override fun accept(guestResultsObject: AccountResult) {
                    if (guestResultsObject.message.equals("success", true)) {
                        val result = guestResultsObject.data?.result ?: null
                        // Only this result carries the debt fields; any other success result is
                        // shown as a warning.
                        if (result == "successfully_loaded_the_debt") {
                            if (guestResultsObject.data?.can_order == "0") {
                                // A debt of "25.5" becomes 25.5f, is stored in MainActivity.money
                                // and is passed on as "25.5"; a missing debt gives 0.0.
                                val due = guestResultsObject.data?.debt?.toFloat() ?: 0f
                                MainActivity.money = due
                                customerPaid(MainActivity.money.toString())
                            }
                        } else if (mainActivity != null)
                            (mainActivity as Context).showToast(guestResultsObject.message ?: "", ToastableType.Warning)
                    } else {
                        // An invalid token signs out to AccountActivity; any other error shows the
                        // generic message.
                        val invalid = guestResultsObject.errors?.global ?: null
                        if (invalid == "token_invalid") {
                            DatabaseHelper.getHelper(mainActivity as Context).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            (mainActivity as Context).showToast(resources.getString(R.string.token_not_provided))
                            mainActivity!!.finishAffinity()
                            mainActivity!!.startActivity(Intent(mainActivity as Context, AccountActivity::class.java))
                            animateStart(mainActivity!! as Activity)
                        } else
                            (mainActivity as Context).showToast(mainActivity!!.resources.getString(R.string.someError))
                    }
                    // Disposed after every success path; errors dispose in the error consumer.
                    disposable?.dispose()
                }
            }, object : Consumer<Throwable> {
                @Throws(Exception::class)
                override fun accept(t: Throwable) {
                    disposable?.dispose()
                    Log.e("Throwable", t.toString())
                }
            })
    }


    private fun getAccount2() {
        var err: AccountResult?
        var accountDisposable: Disposable? = null
        accountDisposable = ApiService.create().getAccount().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({

                err = it
                if (err?.message.equals("success",true)) {
                    if(err!!.data?.result != "successfully_loaded_the_debt"){
                        showToast(
                            context = mainActivity,
                            text = err!!.message?:"",
                            toastType = ToastableType.Warning
                        )
                    }
                } else if (err!!.errors?.global == "token_invalid") {
                    DatabaseHelper.getHelper(mainActivity!!).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(
                        context = mainActivity!!,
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
                } else {
                    showToast(
                        context = mainActivity!!,
                        text = mainActivity.resources.getString(R.string.someError)
                    )
                }
                accountDisposable?.dispose()
            },
                {
                    accountDisposable?.dispose()
                    showToast(
                        context = mainActivity!!,
                        text = mainActivity.resources.getString(R.string.noInternet)
                    )
                })
    }

    /**
     * Charges the saved card for moneyPaid through repeated_payment, then records the payment on
     * the order with paidMoney.
     */
    private fun repeatedPayment(moneyPaid : String ,payment_method_id : String, order_id:String){
        var replay : MainReplay?
        var paidDisposable2: Disposable? = null
        paidDisposable2 = ApiService.Factory.create().repeated_payment(
            amount = moneyPaid,
            payment_method_id = payment_method_id
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                replay = it
                if (replay?.message.equals("success",true)) {
                    // Recording happens only after the charge succeeds.
                    paidMoney(moneyPaid = moneyPaid,order_id = order_id)
                }
                else if(replay!!.errors?.global == "failed_to_get_payment_status") {
                    // Three known charge failures share one localized message.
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
                    // Other codes are shown as raw text, or Error when absent.
                    showToast(
                        context = mainActivity,
                        text = replay?.errors?.global ?: "Error"
                    )
                }
                paidDisposable2?.dispose()
            },
                {
                    // A network failure reports a failed payment.
                    showToast(
                        context = mainActivity,
                        text = resources.getString(R.string.your_paid_falid)
                    )
                    paidDisposable2?.dispose()
                })
    }


    /**
     * Records on order_id that moneyPaid was paid, and shows a success toast.
     */
    private fun paidMoney(moneyPaid : String, order_id:String){
        var replay : MainReplay?
        var paidDisposable: Disposable? = null
        // payment_method is always sent as "credit_card" here.
        paidDisposable = ApiService.Factory.create().paidMoney(
            order_id = order_id,
            amount_paid = moneyPaid,
            payment_method = "credit_card"
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                replay = it
                if (replay?.message.equals("success",true)) {

                    // Success is shown only as a toast; no refresh happens here.
                    showToast(
                        context = mainActivity,
                        text = resources.getString(R.string.paid_successfully),
                        toastType = ToastableType.Success
                    )
                }
                else if (replay!!.errors?.global == "token_invalid") {
                    // An invalid token signs out; other errors are silent.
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
                // Disposed on both paths.
                paidDisposable?.dispose()
            },
                {
                    paidDisposable?.dispose()
                }
            )
    }

    /**
     * When isUpdateMyLocation is set, puts the user's marker at the camera target. Where the
     * target has a country, this also needs no active order; where it has none, the address and
     * coordinates are also written into model. Every throwable is dropped.
     */
    internal fun checkLocationService(isUpdateMyLocation : Boolean = true){
        try {

            mainActivity.hideKeyboard()
            // The country is looked up from the map's current camera target; a null map gives a
            // null target.
            if (LocationUtil.getCountryName(mainActivity, mMap?.cameraPosition?.target) != null){

                // Country found: the marker appears only while no order is active; model is not
                // changed.
                if (isUpdateMyLocation && myCurrentOrder ==null ) {
                    // The marker bitmap is built from the user's image before the map is touched.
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
                            // Hides the centre pin so the marker alone shows the point.
                            view!!.findViewById<ImageView>(R.id.black_centered_point).visibility = View.INVISIBLE

                        }
                    }
                }


            }
            else{
                // No country found for the camera target: hide the notice and place the marker with its address
                view!!.findViewById<TextView>(R.id.messageNotSupported).visibility = View.GONE
                // No country found: isUpdateMyLocation alone decides, even during an order.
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

                            // The address comes from the camera target.
                            val address =
                                LocationUtil.getAddress(
                                    mainActivity,
                                    target
                                )
                            view!!.findViewById<AutoCompleteTextView>(R.id.searchAddress).setText(address)
                            model.address = address

                            view!!.findViewById<ImageView>(R.id.black_centered_point).visibility = View.INVISIBLE
                            // Coordinates are stored as text, as createOrder expects.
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
        // With permission, the location check re-enables the current-location card and moves the
        // map to the user's position (enabledLocation); settings requests come back as 251.
        checkPermission(CheckPermissionAction(this))
    }

    /**
     * Runs funResult only when both fine and coarse location are held. Otherwise it requests both
     * under code, whose answer reaches onRequestPermissionsResult.
     */
    private fun checkPermission(
        funResult : () -> Unit,
        code : Int = 1002
    ) {
        val finePermission = ContextCompat.checkSelfPermission( mainActivity,android.Manifest.permission.ACCESS_FINE_LOCATION)
        val coarsePermission = ContextCompat.checkSelfPermission( mainActivity,android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // Both must be granted; fine alone is not enough.
        if (finePermission == PackageManager.PERMISSION_GRANTED && coarsePermission == PackageManager.PERMISSION_GRANTED
        ) {
            funResult()
        } else {
            // Requested through the activity with its code: 1002 by default, or 1003 for the map.
            ActivityCompat.requestPermissions(mainActivity,
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                code
            )
        }
    }

    /**
     * The same check for the address picker, always with code 1005, which opens the picker once
     * granted.
     */
    fun checkPopPermission(funResult : () -> Unit){
        val finePermission = ContextCompat.checkSelfPermission( mainActivity,android.Manifest.permission.ACCESS_FINE_LOCATION)
        val coarsePermission = ContextCompat.checkSelfPermission( mainActivity,android.Manifest.permission.ACCESS_COARSE_LOCATION)
        if (finePermission == PackageManager.PERMISSION_GRANTED && coarsePermission == PackageManager.PERMISSION_GRANTED
        ) {
            funResult()
        } else {
            ActivityCompat.requestPermissions(mainActivity,
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                1005
            )
        }
    }

    /**
     * Reloads the user from the server on view creation and on every resume, stores it, and shows
     * the unread notification badge.
     */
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
                        // Saved before initUser, which reads the stored copy.
                        saveUser(result?.data?.user)
                        initUser()

                        var totalNotifications = 0
                        // A count of "3" shows the badge with 3. Zero leaves the badge as it was;
                        // the notification button hides it.
                        totalNotifications = result?.data?.user?.new_notifications?.toInt()?:0
                        if(totalNotifications > 0){
                            requireView().findViewById<CardView>(R.id.card_notification).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.notification_number).text = result?.data?.user?.new_notifications

                        }

                    }else {
                        // Only an invalid token is handled; other errors are silent.
                        if (result?.errors?.global == "token_invalid") {
                            DatabaseHelper.getHelper(mainActivity)
                                .deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            mainActivity.showToast(resources.getString(R.string.token_not_provided))
                            mainActivity.finishAffinity()
                            mainActivity.startActivity(Intent(mainActivity, AccountActivity::class.java))
                            animateStart(mainActivity)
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


    /**
     * The map is built only after location permission. A denied prompt returns through
     * onRequestPermissionsResult with code 1003.
     */
    private fun initMap(view: View, savedInstanceState: Bundle?) {

        checkMapPermission {
            initMapWithPermission()
        }
    }


    /**
     * Map-ready callback for the main map. It asks for location permission again through Dexter,
     * then passes the map to MapReadyCallback for the real setup.
     */
    inner class InitMapWithPermissionCallback : OnMapReadyCallback {

        /**
         * The fragment given at construction; the setup at the end of onMapReady uses it.
         */
        private lateinit var parent: MainFragment
        constructor(fragment: MainFragment){
            this.parent = fragment
        }

        override fun onMapReady(googleMap: GoogleMap) {
            // Dexter reports on the same thread, so the my-location layer is set before the map
            // setup that follows.
            Dexter.withActivity(mainActivity)
                .withPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        // check if all permissions are granted
                        if (report!!.areAllPermissionsGranted()) {
                            // The my-location layer needs the permission, so it is turned on only
                            // when all are granted.
                            googleMap.isMyLocationEnabled = true
                            // Tapping the map closes the keyboard.
                            googleMap.setOnMapClickListener {
                                hideKeyboard(mainActivity)
                            }

                            googleMap.setOnMyLocationButtonClickListener {
                                hideKeyboard(mainActivity)
                                // Returning false keeps the default action, which centres the map
                                // on the user.
                                false
                            }
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permissions: List<PermissionRequest?>?,
                        token: PermissionToken?
                    ) {
                        // No rationale is shown; the request goes straight on.
                        token!!.continuePermissionRequest()
                    }
                })
                .withErrorListener {
                }
                .onSameThread()
                .check()
            MapsInitializer.initialize(mainActivity)
            // A normal road map; the map is non-null here.
            googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
            // The map itself (the shared mMap, the user's marker and position, the camera, map and
            // marker listeners) is set up by MapReadyCallback.
            MapReadyCallback(parent).onMapReady(googleMap)
        }
    }

    /**
     * Builds the main map. A MapView needs its lifecycle called by hand, so onCreate and onResume
     * run here, and onResume, onPause, onDestroy and onLowMemory forward to it.
     */
    fun initMapWithPermission() {
        mMapView = requireView().findViewById<MapView?>(R.id.map)
        // Created with no saved state, so the map starts fresh each time.
        mMapView?.onCreate(null)
        mMapView?.onResume()
        mMapView?.getMapAsync(InitMapWithPermissionCallback(this));
    }

    override fun onResume() {
        super.onResume()
        // Set true on every resume, like a current-location tap.
        firstCurrentLocation = true
        mMapView?.onResume()
        // Refreshes the user and the notification badge on every resume.
        getUserData()
    }
    /**
     * Loads the payment brands with their details into paymentBrandList, which supportsRecurring
     * receives for remote orders.
     */
    private fun getPaymentBrands() {
        mainActivity.showLoading()
        hideKeyboard(mainActivity)
        paymentBrandsDisposable = ApiService.Factory.create().paymentBrands()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                { result ->

                    if(result?.message == "success"){
                        // Appends to the list, which starts empty.
                        paymentBrandList?.addAll(result.data?.payment_brands ?: arrayListOf())
                    }else{
                        if (result?.errors?.global == "token_invalid"){
                            DatabaseHelper.getHelper(mainActivity).deleteUserState()
                            Hawk.put("Token",null)
                            Hawk.put("User",null)
                            mainActivity.showToast(resources.getString(R.string.token_not_provided))
                            mainActivity.finishAffinity()
                            mainActivity.startActivity(Intent(mainActivity,AccountActivity::class.java))
                            animateStart(mainActivity)
                        }else{
                            mainActivity.showToast(resources.getString(R.string.someError))
                        }
                    }

                    // comepleted
                    paymentBrandsDisposable?.dispose()
                    // Loading is hidden on both paths.
                    dissmisLoading(mainActivity)

                },
                { t ->
                    // comepleted
                    paymentBrandsDisposable?.dispose()
                    dissmisLoading(mainActivity)
                    Log.e("Throwable",t.toString())
                }
            )
    }


    /**
     * Sets the payable brands to VISA, MASTER, MADA and STC_PAY, then runs CustomerPaidRunnable on
     * the UI thread. The existing comment says it confirms the amount, lets the user pick a brand
     * and checks out. A failure is only logged.
     */
    private fun customerPaid(payment_amount_due:String){
        // PAYMENT_BRANDS is global configuration, so this also affects any checkout started later.
        Constants.Config.PAYMENT_BRANDS = setOf("VISA","MASTER","MADA","STC_PAY")
        try{
            // The user confirms the amount, picks a brand and is sent to the checkout.
            mainActivity.runOnUiThread(CustomerPaidRunnable(this, payment_amount_due))
        } catch (t: Throwable) {
            Log.i("Hessati : ", Gson().toJson(t))

        }
    }

    /**
     * Like customerPaid but limits the brands to value.
     */
    fun newCustomerPaid(value:String,payment_amount_due:String){
        Constants.Config.PAYMENT_BRANDS = setOf(value)
        // The brand is already known, so the user only confirms the amount before the checkout.
        mainActivity.runOnUiThread(CustomerPaidRunnable(this, payment_amount_due, value))

    }



    override fun onPause() {


        super.onPause()

        try {
            // Any throwable is ignored, such as the one unregisterReceiver throws when the
            // receiver is not registered.
            mainActivity.unregisterReceiver(mNetworkStateReceiver!!)
        }catch (t: Throwable){
        }
        // Pauses the map and stops the arrival countdown; hasOrder starts it again later.
        mMapView?.onPause()
        descendingTimerHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Disconnects the socket, destroys the map, disposes the subscriptions and stops the
     * countdown.
     */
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
        // Pending countdown ticks would otherwise run after the fragment is gone.
        descendingTimerHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }


    /**
     * Passes the low-memory call to the map.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    /**
     * Sets up ChatSDK with Firebase, then signs in: it reuses this session, re-authenticates
     * stored credentials, or signs in fresh. Each path sets the display name and loads the public
     * rooms.
     */
    private fun authWithFirebase() {
        try {
            // Setup errors are printed and skipped; the sign-in steps below still run.
            val config = Configuration.Builder()
            config.firebaseRootPath("app")
            config.googleMaps(requireActivity().resources.getString(R.string.googleApiKey))
            config.publicRoomCreationEnabled(true)
            config.pushNotificationSound("default")
            config.pushNotificationsForPublicChatRoomsEnabled(false)
            config.backgroundPushTestModeEnabled(true)
            // Public rooms last 24 hours, which is 1440 minutes.
            config.publicChatRoomLifetimeMinutes(TimeUnit.HOURS.toMinutes(24))

            // The Firebase network adapter and the base UI adapter are registered with the
            // configuration.
            ChatSDK.initialize(context, config.build(), FirebaseNetworkAdapter::class.java, BaseInterfaceAdapter::class.java)

            FirebaseFileStorageModule.activate()
            ProfilePicturesModule.activate()

            AudioMessageModule.activate()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Already signed in this session: only the name and the rooms are updated.
        val succeden = ChatSDK.auth().isAuthenticatedThisSession
        if (succeden) {
            (ChatSDK.core().currentUserModel()).name = user?.name
            getPublicRooms()
        } else if (ChatSDK.auth().isAuthenticated) {
            // Stored credentials are tried first; failure falls back to a fresh sign-in.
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

    /**
     * Builds username details from the user's id and passes the user's name as meta value, then
     * signs in with them.
     */
    private fun startAuth(){
        val details = AccountDetails.username("${user?.user_id}@chat.example", "CHAT_USER_PASSWORD")
        details.setMetaValue("name", user?.name)
        authenticateWithDetails(details)
    }

    /**
     * Signs in to chat with details, once at a time. An unknown user is registered with the same
     * details in a second call; any error is logged to ChatSDK.
     */
    private fun authenticateWithDetails(details: AccountDetails?) {
        // A call while one is running is ignored.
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
                                // doFinally for this attempt runs only after this handler returns,
                                // so the flag is cleared here or the register call would be
                                // ignored.
                                authenticating = false
                                authenticateWithDetails(details)
                            }
                        } catch (e: ClassCastException) {
                            // Errors other than FirebaseAuthInvalidUserException fail the cast and
                            // are only logged.
                            Log.e("ClassCastException", "in authenticateWithDetails method in MainFragment ")
                        }
                        // Every error, including the one that led to registration, is logged.
                        ChatSDK.logError(throwable)
                    }
                )
        )
    }

    /**
     * Creates a public chat room named roomName, then reloads the room cache so openMyRoom can
     * find it. A failure is logged and shown as a toast.
     */
    private fun createRoom(roomName: String) {
        disposableList.add(ChatSDK.publicThread().createPublicThreadWithName(roomName, null, null, null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BiConsumer<Thread, Throwable?> {
                @Throws(Throwable::class)
                override fun accept(thread: Thread, throwable: Throwable?) {
                    // The rooms are reloaded only after the server confirms the room.
                    if (throwable == null) {
                        this@MainFragment.getPublicRooms()
                    } else {
                        ChatSDK.logError(throwable)
                        Toast.makeText(
                            ChatSDK.shared().context(),
                            throwable.localizedMessage,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }))
    }

    /**
     * Reads the cached public threads from ChatSDK, with no network call.
     */
    private fun getPublicRooms() {
        this.rooms = ChatSDK.thread().getThreads(ThreadType.Public)
    }

    /**
     * Opens the chat whose room name equals the current order id, storing the room and order ids
     * first. With no cache or no match it shows a cannot-message toast.
     */
    private fun openMyRoom() {
            if (this.rooms != null) {
                for (thread in this.rooms!!) {
                    if (thread.name == myCurrentOrder?.order_id) {
                        // RoomId and OrderId are stored before the chat opens.
                        Hawk.put("RoomId", thread.entityID)
                        Hawk.put("OrderId", myCurrentOrder?.order_id)
                        ChatSDK.ui().startChatActivityForID(ChatSDK.shared().context(), thread.entityID)

                        return
                    }
                }
            }
        showToast(mainActivity, mainActivity.resources.getString(R.string.you_can_not_start_message)
        )
    }

    /**
     * Shows a fixed "sorry, the teacher did not accept" dialog that closes itself after 7 seconds,
     * and stops the arrival countdown.
     */
    private fun showCancelDialog() {
        // Set up the AlertDialog
        val builder = AlertDialog.Builder(
            mainActivity,
            R.style.MyAlertDialogStyle
        )
        // Inflate the layout for the dialog
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_cancel, null)
        builder.setView(dialogLayout)
        val alert = builder.create()

        // Set alert properties
        alert.setCancelable(false)
        // No title bar; the transparent window below lets the layout's own shape show.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // get alert background transparent
        alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val ivCancel = dialogLayout.findViewById<ImageView>(R.id.cancel)
        ivCancel.setOnClickListener {
            // Closing plays the reveal over the main container before dismissing.
            revealShow(
                view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                dialogLayout,
                false,
                alert
            )
            alert.dismiss()
        }
        (dialogLayout.findViewById<View>(R.id.text1) as TextView)?.text =
            resources.getString(R.string.sorry)
        (dialogLayout.findViewById<View>(R.id.text2) as TextView)?.text =
            resources.getString(R.string.teacher_did_not_accept_order)

        alert.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(arg0: DialogInterface) {
                revealShow(
                    view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                    dialogLayout,
                    true,
                    null
                )
            }
        })
        alert.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(
                    view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                    dialogLayout,
                    false,
                    alert
                )
                alert.dismiss()
                return@OnKeyListener true
            }
            false
        })

        // Show the AlertDialog
        try {
            // A window that is no longer valid throws BadTokenException, which is ignored.
            alert.show()
        } catch (e: WindowManager.BadTokenException) {
        }

        // Dismiss the dialog automatically after 7 seconds
        val handler = Handler()
        // Closes the dialog after 7000 ms if the user has not.
        val runnable = Runnable {
            if (alert.isShowing)
                alert.dismiss()
        }
        handler.postDelayed(runnable, 7000L)

        // Removing the callback on dismiss stops a late auto-close from firing.
        alert.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(p0: DialogInterface?) {
                handler.removeCallbacks(runnable)
            }
        })
        // The countdown stops even if the dialog could not be shown.
        descendingTimerHandler.removeCallbacksAndMessages(null)
        runnableCodeForDescendingTimer = null

    }

    /**
     * Same dialog as showCancelDialog, but the second line shows cancelReason and the first keeps
     * the layout's text.
     */
    private fun showCancel(cancelReason: String?=null) {
        // Set up the AlertDialog
        val builder = AlertDialog.Builder(
            mainActivity,
            R.style.MyAlertDialogStyle
        )
        // Inflate the layout for the dialog
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_cancel, null)
        builder.setView(dialogLayout)
        val alert = builder.create()

        // Set alert properties
        alert.setCancelable(false)
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // get alert background transparent
        alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Closing plays the reveal over the main container before dismissing.
        val ivCancel = dialogLayout.findViewById<ImageView>(R.id.cancel)
        ivCancel.setOnClickListener {
            revealShow(
                view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                dialogLayout,
                false,
                alert
            )
            alert.dismiss()
        }
        (dialogLayout.findViewById<View>(R.id.text2) as TextView)?.text = cancelReason

        alert.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(arg0: DialogInterface) {
                revealShow(
                    view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                    dialogLayout,
                    true,
                    null
                )
            }
        })
        alert.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(
                    view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                    dialogLayout,
                    false,
                    alert
                )
                alert.dismiss()
                return@OnKeyListener true
            }
            false
        })

        // Show the AlertDialog
        try {
            alert.show()
        } catch (e: WindowManager.BadTokenException) {
        }

        // Dismiss the dialog automatically after 7 seconds
        val handler = Handler()
        val runnable = Runnable {
            if (alert.isShowing)
                alert.dismiss()
        }
        // Auto-closes after 7000 ms; the dismiss listener removes the pending close.
        handler.postDelayed(runnable, 7000L)


        alert.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(p0: DialogInterface?) {
                handler.removeCallbacks(runnable)
            }
        })
        // Stops the arrival countdown, as showCancelDialog does.
        descendingTimerHandler.removeCallbacksAndMessages(null)
        runnableCodeForDescendingTimer = null
    }

    /**
     * Offers the online lesson's video call and a copyable link. The video button calls result
     * with "video", and the screen-share button is hidden. Any error is caught and logged as JSON.
     */
    fun callTypeDialog(view: View, text1: String, result: (String) -> Unit) {
        try {
            // Any loading indicator is closed before the dialog opens.
            activity?.let { dissmisLoading(it) }
            val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
            val inflater = layoutInflater
            val dialogLayout =
                inflater.inflate(R.layout.dialog_call_type, null)
            alertDialogBuilder.setView(dialogLayout)
            val alert = alertDialogBuilder.create()
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE)

            // get alert background transparent
            alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Outside taps and back close it.
            alert.setCancelable(true)

            (dialogLayout.findViewById<View>(R.id.title1) as TextView)?.text =
                text1

            (dialogLayout.findViewById<Button>(R.id.cancel)).setOnClickListener {
                alert.dismiss()
            }

            (dialogLayout.findViewById<Button>(R.id.videoCall)).setOnClickListener {
                // The caller receives "video" before the dialog closes.
                result("video")
                alert.dismiss()
            }

            (dialogLayout.findViewById<Button>(R.id.shareScreen)).visibility = View.GONE

            // The stored token is used without its first 7 characters
            val shareLink = "${BaseApi.url}video/authenticate/${myCurrentOrder?.room_sid}?token=${Hawk.get("Token", "")?.substring(7)}"

            (dialogLayout.findViewById<TextView>(R.id.tv_dct_link)).text = shareLink

            (dialogLayout.findViewById<Button>(R.id.btn_dct_copy_link)).setOnClickListener {

                // The clipboard entry is labelled with the share-screen string and holds the link.
                var clipboard =
                    ContextCompat.getSystemService(requireActivity(), ClipboardManager::class.java)
                var clip = ClipData.newPlainText(
                    resources.getString(R.string.share_screen),
                    shareLink
                )

                // Copying also closes the dialog.
                clipboard!!.setPrimaryClip(clip)
                alert.dismiss()
            }

            // Opening and closing reveals start from the main container.
            alert.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(arg0: DialogInterface) {
                    revealShow(
                        requireView().findViewById<CoordinatorLayout>(R.id.mainContainer),
                        dialogLayout,
                        true,
                        null
                    )
                }
            })
            alert.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    revealShow(
                        requireView().findViewById<CoordinatorLayout>(R.id.mainContainer),
                        dialogLayout,
                        false,
                        alert
                    )
                    alert.dismiss()
                    return@OnKeyListener true
                }
                false
            })

            // Unlike the other dialogs this show is not guarded alone; the outer catch handles a
            // failure.
            alert.show()

            // Dismiss the dialog automatically after 7 seconds
            val handler = Handler()
            // Auto-closes after 7000 ms unless already closed; dismissing removes the pending
            // close.
            val runnable = Runnable {
                if (alert != null) {
                    if (alert.isShowing)
                        alert.dismiss()
                }

            }
            handler.postDelayed(runnable, 7000L)

            alert.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(p0: DialogInterface?) {
                    handler.removeCallbacks(runnable)
                }
            })
        }
        catch (e: Throwable) {
            // Errors are logged as Gson JSON of the throwable.
            Log.i("Hessati : ", Gson().toJson(e))
        }
    }


}
