/*
 * Drives the teacher's home screen: a map, a bottom sheet and a set of panels that switch with the
 * status of the single current order. hasOrder asks the server for that order, and orderProcess
 * picks the panel for offers, the trip to the student, in-person or online lessons, or the
 * finished bill, and wires that panel's buttons to API calls such as createOffer, refuseOrder,
 * endLesson, ratingCustomer and paidMoney. Most of those calls, and the order events that
 * initEvents subscribes to, end by calling hasOrder again, which redraws the screen. The current
 * order, the map and the arrival countdown live in the companion object, so every instance shares
 * them. Location permissions, the location service and the chat login are set up alongside.
 */
package com.norsaria.hessati.main.homeTeacher

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.WindowManager.BadTokenException
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import co.chatsdk.message.audio.AudioMessageModule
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
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.gson.Gson
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.makeramen.roundedimageview.RoundedImageView
import com.mcxiaoke.koi.ext.onClick
import com.norsaria.hessati.App
import com.norsaria.hessati.Events
import com.norsaria.hessati.LocationService
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.Socket
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.EndOrderResult
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.RatingOptionsResult
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.notificationList.NotificationListActivity
import com.norsaria.hessati.utils.ActivityUtil
import com.norsaria.hessati.utils.FetchUrl
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.Log_Purchase
import com.norsaria.hessati.utils.NotificationUtil
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.arabicToDecimal
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.norsaria.hessati.utils.component.spinner.NorsariaNullablePositionSpinner
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.getUrl
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.isServiceRunning
import com.norsaria.hessati.utils.loadCircleImage
import com.norsaria.hessati.utils.loadImage
import com.norsaria.hessati.utils.loadResourceImage
import com.norsaria.hessati.utils.logPurchse
import com.norsaria.hessati.utils.logout
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showFirstTime
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showSnakbar
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Must be hosted by HomeActivity; most methods reach the activity through homeActivity, and the
 * view fields stay null until onViewCreated binds them.
 */
class HomeFragment : Fragment() {

    /**
     * Assigned in onAttach. Reading it earlier throws UninitializedPropertyAccessException,
     * because it is lateinit.
     */
    lateinit var homeActivity: HomeActivity
    /**
     * Built from the new-order panel in initBottomSheet. initNewOrder and createOffer set its
     * state, so they may run only after onViewCreated has called initBottomSheet.
     */
    lateinit var sheetBehavior: BottomSheetBehavior<View>
    /**
     * Loaded from local storage in onViewCreated before the drawer, the chat login and the
     * location service read it. It can stay null, and the ?. reads then give null names and ids.
     */
    var user: UpdateAccountResult.Data.User? = null
    var firstCurrentLocation = true
    /**
     * Restored when the fragment is constructed, from the JSON stored under "CurrentLocation" in
     * Hawk. The current-location card and enabledLocation move the camera to it.
     */
    var userLocation: LatLng? =
        Gson().fromJson(Hawk.get("CurrentLocation", String()), LatLng::class.java)
    private var mMapView: MapView? = null
    private var location: LatLng? = null
    var mMarkers: MutableList<Marker?> = ArrayList<Marker?>()
    var startProviderServiceFirstTime = true
    /**
     * Drives the elapsed-lesson clock. initLessonStart removes every pending callback before
     * initTimer starts a new one-second chain, and endLesson clears it when the lesson ends, so
     * only one chain ticks at a time.
     */
    val timerHandler = Handler()
    private var neededDrawShortestPath = true
    /**
     * Collects the chat-login subscriptions made in authWithFirebase and authenticateWithDetails.
     */
    private var disposableList = DisposableList()
    var startMarker: Marker? = null
    /**
     * When true, the next enabledLocation call starts LocationService and resets the flag, so the
     * service is started at most once per set.
     */
    var startLocation = false
    /**
     * Set to true when the teacher is on the way to the student, and back to false when an
     * in-person lesson starts.
     */
    var studentPickedMyOffer: Boolean = false
    var button2_new: Button? = null
    var button3_new: Button? = null
    /**
     * Id of the rating option chosen in one of the two spinners. The bill's confirm button checks
     * it, ratingCustomer sends it, and it is cleared after the server thanks the teacher for
     * rating.
     */
    var rating_option_id: String? = null
    /**
     * Re-entry guard for authenticateWithDetails. It is true while a chat login attempt is in
     * flight.
     */
    private var authenticating = false
    var lastOpenned: Marker? = null
    /**
     * Public chat threads read by getPublicRooms. openMyRoom matches them by name against the
     * order id, and the list is null until the first read.
     */
    private var rooms: List<co.omarhaj.core.dao.Thread>? = null
    /**
     * Filled by getRatingOption before initPaid or showRatingDialog builds its spinner. The
     * spinner labels and the ids read back on selection come from this same list, so a position
     * means the same option in both.
     */
    private var ratingOptions: List<RatingOptionsResult.Data.RatingOption?>? = null

    /**
     * These hold event and request subscriptions. initEvents disposes them before it subscribes
     * again, and onDestroy disposes them when the fragment goes away.
     */
    private var ComplaintHasArisenDisposable: Disposable? = null
    private var SerivceFinishedDisposable: Disposable? = null
    private var acceptOfferDisposable: Disposable? = null
    private var cancelDisposable: Disposable? = null
    private var changeLocationDisposable: Disposable? = null
    private var createDisposable: Disposable? = null
    private var customerPaidDisposable: Disposable? = null
    private var offerNotSelectedDisposable: Disposable? = null
    private var event_order_was_canceled_disposable: Disposable? = null
    private var fcmDisposable: Disposable? = null
    private var getBillDisposable: Disposable? = null
    private var orderHasBeenCancelledByAdminDisposable: Disposable? = null
    private var provider_start_orderDisposable: Disposable? = null
    private var ratingsDisposable: Disposable? = null
    internal var statusDisposable: Disposable? = null
    private var updateDisposable: Disposable? = null
    private var updateScreenDisposable: Disposable? = null
    private var userDisposable: Disposable? = null

    /**
     * The view references below are bound by findViewById in onViewCreated. Until then they are
     * null, and the ?. calls on them do nothing.
     */
    var ONLINE_LESSON_NEW: RelativeLayout? = null
    private var bio_text_new: TextView? = null
    private var call_button_new: CardView? = null
    private var call_customer2_new: CardView? = null
    private var call_customer_new: CardView? = null
    private var cancel_order_new: Button? = null
    private var chat_new: RelativeLayout? = null
    private var course_test_new: TextView? = null
    var current_order_count_new: TextView? = null
    private var customer_rating_bar2_new: RatingBar? = null
    private var customer_rating_bar_new: RatingBar? = null
    private var customer_user_name2_new: TextView? = null
    private var customer_user_name_new: TextView? = null
    private var date_text_new: TextView? = null
    private var decline_button2_new: Button? = null
    private var decline_button_new: Button? = null
    var hello_section_new: RelativeLayout? = null
    private var image2_new: RoundedImageView? = null
    private var image3_new: RoundedImageView? = null
    private var imageView6_new: ImageView? = null
    private var imageView7_new: ImageView? = null
    private var image_new: RoundedImageView? = null
    private var lessonType_text_new: TextView? = null
    private var lesson_duration_new: TextView? = null
    var lesson_time_section_new: RelativeLayout? = null
    private var location_text_new: TextView? = null
    var new_order_new: RelativeLayout? = null
    private var note_text_new: TextView? = null
    var on_way_section_new: RelativeLayout? = null
    private var order_number2_new: TextView? = null
    private var order_number_new: TextView? = null
    var paid_section_new: RelativeLayout? = null
    private var payment_method_image_new: ImageView? = null
    private var payment_text_new: TextView? = null
    private var rating_bar2_new: RatingBar? = null
    private var road_to_customer_image_new: ImageView? = null
    var road_to_customer_new: CardView? = null
    var send_notification_new: Button? = null
    private var send_offer_button2_new: Button? = null
    private var send_offer_button_new: Button? = null
    private var time_text2_new: TextView? = null
    private var time_text_new: TextView? = null
    private var up_icon_new: ImageView? = null
    private var user_name2_new: TextView? = null

    // HomeActivity is the only host, so the fragment keeps a no-argument constructor and takes the
    // activity here, also when the framework recreates it.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException for any host other than HomeActivity.
        homeActivity = context as HomeActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called on the main thread, runOnUiThread runs initMap at once. The map and its
        // permission check therefore start before the view fields below are bound.
        homeActivity.runOnUiThread { initMap(view, savedInstanceState) }
        road_to_customer_new = view.findViewById(R.id.road_to_customer)
        ONLINE_LESSON_NEW = view.findViewById(R.id.ONLINE_LESSON)
        on_way_section_new = view.findViewById(R.id.on_way_section)
        lesson_time_section_new = view.findViewById(R.id.lesson_time_section)
        paid_section_new = view.findViewById(R.id.paid_section)
        new_order_new = view.findViewById(R.id.new_order)
        up_icon_new = view.findViewById(R.id.up_icon)
        image_new = view.findViewById(R.id.image)
        lesson_duration_new = view.findViewById(R.id.lesson_duration)
        customer_user_name_new = view.findViewById(R.id.customer_user_name)
        customer_rating_bar_new = view.findViewById(R.id.customer_rating_bar)
        call_customer_new = view.findViewById(R.id.call_customer)
        bio_text_new = view.findViewById(R.id.bio_text)
        send_offer_button_new = view.findViewById(R.id.send_offer_button)
        send_offer_button2_new = view.findViewById(R.id.send_offer_button2)
        decline_button_new = view.findViewById(R.id.decline_button)
        decline_button2_new = view.findViewById(R.id.decline_button2)
        date_text_new = view.findViewById(R.id.date_text)
        time_text_new = view.findViewById(R.id.time_text)
        time_text2_new = view.findViewById(R.id.time_text2)
        note_text_new = view.findViewById(R.id.note_text)
        payment_text_new = view.findViewById(R.id.payment_text)
        payment_method_image_new = view.findViewById(R.id.payment_method_image)
        course_test_new = view.findViewById(R.id.course_test)
        lessonType_text_new = view.findViewById(R.id.lessonType_text)
        location_text_new = view.findViewById(R.id.location_text)
        image2_new = view.findViewById(R.id.image2)
        user_name2_new = view.findViewById(R.id.user_name2)
        rating_bar2_new = view.findViewById(R.id.rating_bar2)
        call_button_new = view.findViewById(R.id.call_button)
        order_number_new = view.findViewById(R.id.order_number)
        order_number2_new = view.findViewById(R.id.order_number2)
        image3_new = view.findViewById(R.id.image3)
        customer_user_name2_new = view.findViewById(R.id.customer_user_name2)
        customer_rating_bar2_new = view.findViewById(R.id.customer_rating_bar2)
        call_customer2_new = view.findViewById(R.id.call_customer2)
        chat_new = view.findViewById(R.id.chat)
        cancel_order_new = view.findViewById(R.id.cancel_order)
        send_notification_new = view.findViewById(R.id.send_notification)
        imageView7_new = view.findViewById(R.id.imageView7)
        imageView6_new = view.findViewById(R.id.imageView6)
        button3_new = view.findViewById(R.id.button3)
        button2_new = view.findViewById(R.id.button2)
        road_to_customer_image_new = view.findViewById(R.id.road_to_customer_image)
        current_order_count_new = view.findViewById(R.id.current_order_count_value)
        // The user must be loaded here, before initUserDataInDrawer and authWithFirebase read it.
        user = getUser()
        initUserDataInDrawer()
        authWithFirebase()
        hello_section_new = view.findViewById<View>(R.id.hello_section) as RelativeLayout
        val imageView = requireView().findViewById<ImageView>(R.id.cup_image)
        loadResourceImage(imageView, R.drawable.cup_1)
        // The order matters. initBottomSheet dereferences new_order_new, which is bound above;
        // initEvents subscribes to order events; initUser writes the name into the drawer.
        initViews()
        initEvents()
        initBottomSheet()
        initUser()
        NotificationUtil.registerFcmToken(homeActivity)

        // The walkthrough is shown once. The flag is then stored as false, so later view creations
        // skip it, and comparing with true also treats a missing value as false.
        if (Hawk.get<Boolean>("FirstTime", false) == true) {
            showFirstTime(homeActivity, requireView().findViewById(R.id.mainContainer))
            Hawk.put("FirstTime", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false lets the fragment manager attach the inflated view to the container.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Animates the camera to the given point at LocationUtil.MapZoom on the UI thread. With no map
     * yet the camera call is skipped, but checkLocationService still runs.
     */
    fun moveCameraToLocation(location: LatLng, isUpdateMyLocation: Boolean = true) {
        homeActivity.runOnUiThread {
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(location, LocationUtil.MapZoom))
            checkLocationService(isUpdateMyLocation)
        }
    }


    override fun onStart() {
        super.onStart()
        // The click runs the listener set in initViews, which centres the camera on userLocation.
        // hasOrder then refreshes the order panels each time the fragment becomes visible.
        requireView().findViewById<CardView>(R.id.currentLocation).performClick()
        hasOrder()
    }

    /**
     * Fetches the profile once. On success it stores the user, rewrites the drawer name and shows
     * the unread-notification badge. On token_invalid it clears the stored session and returns to
     * AccountActivity. Either way the subscription disposes itself after the first result or
     * error.
     */
    private fun getUserData() {
        userDisposable = ApiService.create().getUserData()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result: UpdateAccountResult? ->
                if (result?.message.equals("success", ignoreCase = true)) {
                    saveUser(result?.data?.user)
                    initUser()
                    // The badge is only shown here. A null count counts as 0, and a count of "3"
                    // shows the card with 3. A zero count leaves the card as it was; the
                    // notification button in initViews hides it.
                    if ((result?.data?.user?.new_notifications?.toInt() ?: 0) > 0) {
                        val cardNotification: CardView = requireView().findViewById(R.id.card_notification)
                        cardNotification.visibility = View.VISIBLE
                        val notificationNumber: TextView = requireView().findViewById(R.id.notification_number)
                        notificationNumber.text = result?.data?.user?.new_notifications
                    }
                } else if (result?.errors?.global == "token_invalid") {
                    // Session is no longer valid: clear the stored account and return to sign in
                    DatabaseHelper.getHelper(homeActivity).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(homeActivity, resources.getString(R.string.token_not_provided))
                    // finishAffinity closes this activity's whole task before the sign-in screen
                    // starts, so Back cannot return to the home screen.
                    homeActivity.finishAffinity()
                    homeActivity.startActivity(Intent(homeActivity, AccountActivity::class.java))
                    animateStart(homeActivity)
                }
                userDisposable?.dispose()
            }, {
                userDisposable?.dispose()
            })
    }

    /**
     * Writes the current user's name into the name2 text view.
     */
    private fun initUser() {
        val textView: TextView = requireView().findViewById(R.id.name2)
        textView.text = user?.name.toString()
    }

        // Drops any previous subscriptions and subscribes again to all order events;
        // each handler re-subscribes after it runs.
        internal fun initEvents() {

        // Disposing before subscribing keeps a single subscription per event, even though most
        // handlers below call initEvents again after they run.
        orderHasBeenCancelledByAdminDisposable?.dispose()
        updateScreenDisposable?.dispose()
        createDisposable?.dispose()
        updateDisposable?.dispose()
        cancelDisposable?.dispose()
        SerivceFinishedDisposable?.dispose()
        provider_start_orderDisposable?.dispose()
        ComplaintHasArisenDisposable?.dispose()
        acceptOfferDisposable?.dispose()
        event_order_was_canceled_disposable?.dispose()
        offerNotSelectedDisposable?.dispose()
            // The student chose another teacher. The handler shows the cancel dialog with that
            // message and subscribes again, but does not reload the order.
            offerNotSelectedDisposable = Events.event_YOUR_OFFER_WAS_NOT_SELECTED()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged()
                .subscribe({
                    showCancelDialog(resources.getString(R.string.The_student_accepted_another_teacher_s_offer))
                    initEvents()
                }, { it.printStackTrace() })
        event_order_was_canceled_disposable = Events.event_order_was_canceled()
            .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({

                showCancelDialog(resources.getString(R.string.submission_of_offers))
                initEvents()
            }, { it.printStackTrace() })

        // The student accepted this teacher's offer. The handler reloads the order, subscribes
        // again and shows the acceptance popup.
        acceptOfferDisposable = Events.event_offer_accept()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
                showOfferAccept()

            }, { it.printStackTrace() })
        orderHasBeenCancelledByAdminDisposable = Events.event_order_has_been_cancelled_by_admin()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()

            }, { it.printStackTrace() })


        // Branches on the R.string.version resource: "enterprise" calls Events.update_screen(),
        // and any other value calls Events.event_order_was_canceled(). Unlike the other handlers,
        // this one does not call initEvents again.
        ComplaintHasArisenDisposable =
            Events.eventComplaintHasArisen().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    var version = getString(R.string.version)


                    when (version) {
                        "enterprise" -> {
                            Events.update_screen()
                        }
                        else -> {
                            Events.event_order_was_canceled()
                        }
                    }


                }, { it.printStackTrace() })
        // This and the subscriptions below share one shape: reload the order with hasOrder, then
        // subscribe to all events again.
        updateScreenDisposable = Events.eventUpdateScreen()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })
        createDisposable = Events.eventOrderCreated()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })
        updateDisposable = Events.eventOrderUpdated()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })
        cancelDisposable = Events.eventOrderCanceled()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })

        SerivceFinishedDisposable = Events.eventSerivceFinished()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })
        provider_start_orderDisposable = Events.event_event_provider_start_order()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                hasOrder()
                initEvents()
            }, { it.printStackTrace() })
    }


    /**
     * Binds the bottom-sheet behaviour to the new-order panel. The !! throws if that view was not
     * found in the layout. State changes are ignored, and only the slide fades the contents.
     */
    private fun initBottomSheet() {

        sheetBehavior = BottomSheetBehavior.from(new_order_new!!)

        sheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {

            }

            // Cross-fades the collapsed and expanded contents while the sheet slides.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The collapsed view fades out as the expanded one fades in. For example, at
                // offset 0 the expanded view has alpha 0 and the collapsed one alpha 1; at 0.4
                // they are 0.4 and 0.6; at 1 they are 1 and 0.
                requireView().findViewById<NestedScrollView>(R.id.second).alpha =
                    slideOffset
                requireView().findViewById<LinearLayout>(R.id.first).alpha =
                    1 - slideOffset
            }
        })

    }
    /**
     * Shows the loading indicator, hides the keyboard and asks the server for the teacher's
     * current order. The error path disposes the request, dismisses the loading indicator and logs
     * the error.
     */
    internal fun hasOrder() {

        showLoading(homeActivity)

        hideKeyboard(activity)


        // This is declared before it is assigned so both callbacks can capture it and dispose
        // their own subscription after the single response; HasOrderConsumer handles the answer.
        val disposable = Ref.ObjectRef<Disposable?>()
        // The request gives a single answer, so distinctUntilChanged has nothing to filter.
        disposable.element = ApiService.Factory.create().hasOrder()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe (HasOrderConsumer(this, disposable),
                object : Consumer<Throwable>{
                    override fun accept(it: Throwable?) {
                        disposable.element?.dispose()
                        dissmisLoading(homeActivity)
                        Log.e("Throwable", it.toString())
                    }

                })

    }

    // Shows the home panels and wires the actions that match the current order's status.
    @Throws(ParseException::class)
    fun orderProcess() {
        // Removes the previous route line first, so a status change never leaves a stale route on
        // the map.
        LocationUtil.shortestPathPolyline?.remove()
        // A finished order loads the rating options and then shows the bill panel, since isPaid is
        // true. Clearing the countdown runnable makes initDescendingTimerForArrival build a fresh
        // one for the next trip, because it reuses a non-null runnable.
        if (myCurrentOrder?.type == "FINISHED") {
            getRatingOption(true, myCurrentOrder)
            runnableCodeForDescendingTimer = null
            return
        }
        // The directions card is shown for every unfinished status; the lesson branches below hide
        // it again.
        homeActivity.runOnUiThread {
            //show go to the course
            road_to_customer_new?.visibility = View.VISIBLE
        }
        road_to_customer_image_new?.loadResourceImage(R.drawable.go_1)
        road_to_customer_new?.setOnClickListener {
            // Opens a directions link to the order's coordinates in whatever app handles
            // ACTION_VIEW for that link.
            val gmmIntentUri =
                Uri.parse("http://maps.google.com/maps?daddr=${myCurrentOrder?.latitude},${myCurrentOrder?.longitude}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            startActivity(mapIntent)
        }

        // Collecting offers: show the new-order sheet, draw a route from the teacher's stored
        // location to the student, fill the sheet and place the student marker. A missing local
        // user gives an origin of 0.0, 0.0.
        if (myCurrentOrder?.status.equals("RECEIVING_OFFERS", true)) {
            hello_section_new?.visibility = View.GONE
            new_order_new?.visibility = View.VISIBLE
            ONLINE_LESSON_NEW?.visibility = View.GONE
            on_way_section_new?.visibility = View.GONE
            lesson_time_section_new?.visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.paid_section).visibility = View.GONE
            paid_section_new?.visibility = View.GONE
            drawLineLocation(
                LatLng(
                    DatabaseHelper(homeActivity).getLocalUser()?.latLocation ?: 0.0,
                    DatabaseHelper(
                        homeActivity
                    ).getLocalUser()?.longLocation ?: 0.0
                ),
                LatLng(
                    myCurrentOrder?.latitude?.toDouble() ?: 0.0,
                    myCurrentOrder?.longitude?.toDouble() ?: 0.0
                )
            )
            initNewOrder()
            addStudentMarker(myCurrentOrder)
        } else if (myCurrentOrder?.status.equals("TEACHER_IS_ON_HIS_WAY", true)) {
            getPublicRooms()
            hello_section_new?.visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.new_order).visibility = View.GONE
            new_order_new?.visibility = View.GONE
            on_way_section_new?.visibility = View.VISIBLE
            lesson_time_section_new?.visibility = View.GONE
            ONLINE_LESSON_NEW?.visibility = View.GONE
            paid_section_new?.visibility = View.GONE
            road_to_customer_new?.visibility = View.VISIBLE
            // show shortest path
            drawLineLocation(
                LatLng(
                    DatabaseHelper(homeActivity).getLocalUser()?.latLocation ?: 0.0,
                    DatabaseHelper(
                        homeActivity
                    ).getLocalUser()?.longLocation ?: 0.0
                ),
                LatLng(
                    myCurrentOrder?.latitude?.toDouble() ?: 0.0,
                    myCurrentOrder?.longitude?.toDouble() ?: 0.0
                )
            )
            calcTimeByDirection()
            initOnTheWay()
            studentPickedMyOffer = true
        } else if (myCurrentOrder?.status.equals(
                "LESSON_STARTED",
                true
            ) && myCurrentOrder?.is_remote == "0"
        ) {
            road_to_customer_new?.visibility = View.GONE
            hello_section_new?.visibility = View.GONE
            new_order_new?.visibility = View.GONE
            on_way_section_new?.visibility = View.GONE
            ONLINE_LESSON_NEW?.visibility = View.GONE
            lesson_time_section_new?.visibility = View.VISIBLE
            paid_section_new?.visibility = View.GONE
            initLessonStart()
            studentPickedMyOffer = false
            mMap?.clear()
        } else if (myCurrentOrder?.status.equals(
                "TEACHER_IS_READY_FOR_ONLINE_LESSON",
                true
            )
        ) {
            road_to_customer_new?.visibility = View.GONE
            hello_section_new?.visibility = View.GONE
            new_order_new?.visibility = View.GONE
            on_way_section_new?.visibility = View.GONE
            lesson_time_section_new?.visibility = View.GONE
            paid_section_new?.visibility = View.GONE
            button3_new?.visibility = View.GONE
            ONLINE_LESSON_NEW?.visibility = View.VISIBLE
            button2_new?.setOnClickListener {
                activity?.showToast(
                    resources.getString(R.string.WaitingforthestudentostarttheLesson),
                    ToastableType.Warning
                )
            }
            imageView6_new?.setOnClickListener {
                getPublicRooms()

                openMyRoom()
            }
            imageView7_new?.setOnClickListener {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${myCurrentOrder?.customer?.phone}")
                startActivity(intent)
            }
        } else if (myCurrentOrder?.status.equals(
                "LESSON_STARTED",
                true
            ) && myCurrentOrder?.is_remote == "1"
        ) {
            road_to_customer_new?.visibility = View.GONE
            hello_section_new?.visibility = View.GONE
            new_order_new?.visibility = View.GONE
            on_way_section_new?.visibility = View.GONE
            lesson_time_section_new?.visibility = View.GONE
            paid_section_new?.visibility = View.GONE
            ONLINE_LESSON_NEW?.visibility = View.VISIBLE
            button3_new?.visibility = View.VISIBLE
            button3_new?.setOnClickListener {
                activity?.showToast(
                    resources.getString(R.string.ThankYouEndClass),
                    ToastableType.Warning
                )
            }
            // response to live: the call-type dialog opens the video or screen-share lesson
            button2_new?.setOnClickListener(OrderProcessClickListener(this))
            imageView6_new?.setOnClickListener {
                openMyRoom()
            }
            imageView7_new?.setOnClickListener {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${myCurrentOrder?.customer?.phone}")
                startActivity(intent)
            }
        }
    }

    /**
     * Shows the call-type dialog with text1 as its title. The video button passes "video" to
     * result, and the share-screen button passes "audio". It also shows a link built from the
     * order's room id and the stored token, which a button copies to the clipboard. Any exception
     * while building the dialog is logged as JSON and swallowed.
     */
    fun callTypeDialog(view: View, text1: String, result: (String) -> Unit) {
        try {
            dissmisLoading(homeActivity)
            val builder = AlertDialog.Builder(homeActivity)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_call_type, null)
            builder.setView(dialogView)
            val dialog = builder.create()
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
            dialog?.setCancelable(true)

            (dialogView.findViewById<View>(R.id.title1) as TextView).text = text1
            dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
                dialog!!.dismiss()
            }
            dialogView.findViewById<Button>(R.id.videoCall).setOnClickListener {
                result.invoke("video")
                dialog!!.dismiss()
            }
            // Below API 26 the share-screen button is hidden, so only a video call can be chosen.
            if (Build.VERSION.SDK_INT < 26) {
                (dialogView.findViewById<View>(R.id.shareScreen) as Button).visibility = View.GONE
            } else {
                dialogView.findViewById<Button>(R.id.shareScreen).setOnClickListener {
                    result.invoke("audio")
                    dialog!!.dismiss()
                }
            }
            // the stored token carries a 7-character prefix that is cut off for the link
            val shareLink = "${BaseApi.url}video/authenticate/${myCurrentOrder?.room_sid}?token=${Hawk.get("Token", "")?.substring(7)}"
            (dialogView.findViewById<View>(R.id.tv_dct_link) as TextView).text = shareLink
            dialogView.findViewById<Button>(R.id.btn_dct_copy_link).apply {
                this.setOnClickListener {
                    val clipboard = ContextCompat.getSystemService(homeActivity, ClipboardManager::class.java)
                    val clip = ClipData.newPlainText(resources.getString(R.string.share_screen), shareLink)
                    clipboard!!.setPrimaryClip(clip)
                    dialog!!.dismiss()
                }
            }
            // The standard positive and negative buttons are only present if the builder added
            // them. When present they wrap their content, and the parent is laid out again.
            dialog?.setOnShowListener {
                val btnPositive: Button? = (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                val btnNegative: Button? = it.getButton(DialogInterface.BUTTON_NEGATIVE)
                btnPositive?.layoutParams?.width = LinearLayout.LayoutParams.WRAP_CONTENT
                btnNegative?.layoutParams?.width = LinearLayout.LayoutParams.WRAP_CONTENT
                dialogView.parent.requestLayout()
            }
            // Returning true consumes every key. Back closes the dialog, and other keys are
            // ignored.
            dialog?.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss()
                }
                true
            }
            dialog!!.show()
            // the dialog closes by itself after 7 seconds
            val handler = Handler()
            val runnable = Runnable {
                dialog?.dismiss()
            }
            handler.postDelayed(runnable, 7000)
            // Dismissing removes the pending auto-close, so the runnable never fires for a dialog
            // that is already closed.
            dialog?.setOnDismissListener {
                handler.removeCallbacks(runnable)
            }

        } catch (ex: Throwable) {
            Log.i("Tutoring : ", Gson().toJson(ex))
        }

    }




    /***
     * calculate the arrive time based on google direction
     * */
    fun calcTimeByDirection() {
        val localUser = DatabaseHelper(homeActivity).getLocalUser()
        val currentLoc = LatLng(localUser?.latLocation
                ?: 0.0, localUser?.longLocation ?: 0.0)
        val orderLocation = LatLng(myCurrentOrder?.latitude?.toDouble() ?: 0.0, myCurrentOrder?.longitude?.toDouble()
                ?: 0.0)

        var durationDisposable: Disposable? = null
        var duration: Int? = null
        // The origin is the teacher's stored location (0.0, 0.0 when there is no local user), and
        // the destination is the order's coordinates. The subscription disposes itself after one
        // answer or error.
        durationDisposable = LocationUtil.getDurationObservable(homeActivity, currentLoc, orderLocation)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({
                    durationDisposable?.dispose()
                    var time = 0
                    // Adds the durations of every leg of the first route. For example, legs of 300
                    // and 420 give 720, which initDescendingTimerForArrival shows as 00:12:00.
                    // With no route the total is 0, and the display reads 00:00:00.
                    it.routes?.firstOrNull()?.legs?.map {
                        time += (it.duration?.value ?: 0)
                    }
                    duration = time
                    initDescendingTimerForArrival(duration)
                }, {
                    durationDisposable?.dispose()
                })
    }

    /*** loads the pending teacher offers; OffersDataConsumer shows their count and the cup image
     * */
    fun getOffersData() {
        val disposable = Ref.ObjectRef<Disposable>()
        hideKeyboard(activity)
        // Asks for the first page of PENDING offers. If the request fails, the cup image is shown
        // with its default picture.
        disposable.element = ApiService.create().getTeacherOffers("${BaseApi.url}orders/teacher_offers?page=1&status=PENDING")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe(OffersDataConsumer(this, disposable), {
                    disposable.element?.dispose()
                    view?.findViewById<ImageView>(R.id.cup_image)?.visibility = View.VISIBLE
                    view?.findViewById<ImageView>(R.id.cup_image)?.loadResourceImage(R.drawable.cup_1)
                })

    }

    /**
     * Draws a route only when the current order has non-empty latitude and longitude strings. Any
     * error while drawing is swallowed.
     */
    private fun drawLineLocation(from_shortest: LatLng, to_shortest: LatLng) {
        try {
            if ((myCurrentOrder?.latitude?.length ?: 0) > 0 && (myCurrentOrder?.longitude?.length
                            ?: 0) > 0) {
                drawShortestPath(from_shortest, to_shortest)
            }
        } catch (ex: Throwable) {
        }
    }

    private fun drawShortestPath(from: LatLng, to: LatLng) {
        try {

            val url = getUrl(homeActivity, from, to)
            // FetchUrl loads the route from the URL built by getUrl and draws it on the map. With
            // no map yet, nothing is requested.
            mMap?.let { FetchUrl(homeActivity, it).execute(url) }
        } catch (e: Throwable) {

        }
    }

    @Throws(ParseException::class)
    private fun initLessonStart() {
        mMap?.clear()
        timerHandler.removeCallbacksAndMessages(null)
        initTimer()

        view!!.findViewById<ImageView>(R.id.time_image).loadResourceImage(R.drawable.clock_4)
        val finishBtn = view!!.findViewById<Button>(R.id.finish_lesson)
        finishBtn.setOnClickListener(FinishLessonClickListener(this))

        val priceTotal: TextView = view!!.findViewById(R.id.price_total)
        // The total is lesson_duration times cost_per_hour, truncated to an integer. For example,
        // 1.5 h at 85 gives 127.5, shown as "127 SAR". A missing value counts as 0.
        priceTotal.text = "${((myCurrentOrder?.lesson_duration?.toFloat() ?: 0f) *
                (myCurrentOrder?.cost_per_hour?.toFloat() ?: 0f)).toInt()} SAR"
        var price_per_hour: TextView = view!!.findViewById(R.id.price_per_hour)
        price_per_hour.text = "${myCurrentOrder?.cost_per_hour} SAR"

    }

    private fun initOnTheWay() {
        image3_new?.let {
            it.loadCircleImage(myCurrentOrder?.customer?.image)
        }


        // Fills the on-the-way panel with the student's name, picture and rating; a null rating
        // shows as 0 stars. Call and chat get their click actions here.
        customer_user_name2_new?.text = myCurrentOrder?.customer?.name
        customer_rating_bar2_new?.rating = if (myCurrentOrder?.customer?.rating != null) myCurrentOrder?.customer?.rating!!.toFloat() else 0f

        call_customer2_new?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + myCurrentOrder?.customer?.phone)
                startActivity(intent)
            }
        })

        chat_new?.setOnClickListener {
            openMyRoom()
        }

        // cancel with a reason (CancelSheets → orders/cancel)
        cancel_order_new?.setOnClickListener(CancelOrderClickListener(this))
        // arrived: confirm, then orders/notify_student_teacher_is_here
        send_notification_new?.setOnClickListener(ArrivedClickListener(this))
    }

    /**
     * Ends the current lesson on the server. The result then either advances the order or logs the
     * user out on an invalid token. Any other answer shows an error and reloads. Every path of the
     * success consumer disposes the request.
     */
    fun endLesson() {

        showLoading(homeActivity)
        var endLessonDisposable: Disposable? = null
        endLessonDisposable = ApiService.create().endOrder(myCurrentOrder?.order_id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(object : Consumer<EndOrderResult> {
                override fun accept(result: EndOrderResult?) {
                    if (result?.message.equals("success", true)) {
                        if (result?.data?.result == "lesson_has_been_ended_successfully") {
                            // The order returned by the server replaces the shared current order,
                            // so the purchase logs and the rating dialog below use the ended
                            // order's amounts.
                            myCurrentOrder= result?.data?.order



                            Log_Purchase(homeActivity, myCurrentOrder)

                            logPurchse(homeActivity, myCurrentOrder)

                            // Any payment method other than cash (compared ignoring case) loads
                            // the rating options and opens the rating dialog. Cash orders get no
                            // rating dialog from here.
                            if (!myCurrentOrder?.payment_method.equals("cash", true)){
                                getRatingOption(false, myCurrentOrder)

                            }

                            // Stops the lesson clock before hiding its panel. The reload then
                            // draws the next state, and initEvents subscribes again.
                            timerHandler.removeCallbacksAndMessages(null)
                            lesson_time_section_new?.visibility=View.GONE
                            hasOrder()
                            initEvents()

                        } else {   homeActivity.let { showToast(it, result?.message ?: "",
                            ToastableType.Warning) }}
                    } else {
                        if (result?.errors?.global == "token_invalid") {
                            // Session expired: clear stored credentials and return to the login screen
                            val databaseHelper = DatabaseHelper.getHelper(homeActivity)
                            databaseHelper.deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(homeActivity, resources.getString(R.string.token_not_provided))
                            homeActivity.finishAffinity()
                            homeActivity.startActivity(Intent(homeActivity, AccountActivity::class.java))
                            animateStart(homeActivity)

                        } else {
                            showToast(homeActivity, homeActivity.resources.getString(R.string.someError))

                            hasOrder()
                            dissmisLoading(homeActivity)
                        }

                    }
                    endLessonDisposable?.dispose()

                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable?) {
                    hasOrder()
                    dissmisLoading(homeActivity)
                    endLessonDisposable?.dispose()
                    Log.e("Throwable", throwable.toString())
                }
            })
    }


    /**
     * Loads the rating options. With isPaid true it then shows the bill panel, and otherwise the
     * rating dialog for order. On token_invalid it logs out, and on other failures it shows an
     * error and reloads the order. Loading is dismissed and the request disposed on every path.
     */
    private fun getRatingOption(isPaid:Boolean, order: HasOrderResult.Data.Order?){
        showLoading(homeActivity)

        var disposable: Disposable? = null
        disposable  = ApiService.create().getRatingOptions()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(object : Consumer<RatingOptionsResult> {
                override fun accept(result: RatingOptionsResult?) {
                    if (result?.message.equals("success", true)) {
                        // A missing option list becomes an empty one, so the spinners show only
                        // their hint.
                        ratingOptions = result?.data?.rating_options ?: ArrayList()
                        if (isPaid){
                            initPaid()

                        }else{
                            showRatingDialog(order)
                        }

                    } else {
                        if (result?.errors?.global == "token_invalid") {
                            // Session expired: clear stored credentials and return to the login screen
                            val databaseHelper = DatabaseHelper.getHelper(homeActivity)
                            databaseHelper.deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(homeActivity, resources.getString(R.string.token_not_provided))
                            homeActivity.finishAffinity()
                            homeActivity.startActivity(Intent(homeActivity, AccountActivity::class.java))
                            animateStart(homeActivity)

                        } else {
                            showToast(homeActivity, homeActivity.resources.getString(R.string.someError))

                            hasOrder()
                        }
                    }
                    dissmisLoading(homeActivity)
                    disposable?.dispose()
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable?) {
                    hasOrder()
                    dissmisLoading(homeActivity)
                    disposable?.dispose()
                    Log.e("Throwable", throwable.toString())
                }
            })
    }

    @SuppressLint("SetTextI18n")
    private fun initPaid() {
        mMap?.clear()
        paid_section_new?.visibility = View.VISIBLE

        view!!.findViewById<TextView>(R.id.payment_date).text = myCurrentOrder?.date
        view!!.findViewById<TextView>(R.id.hour_of_lesson).text = myCurrentOrder?.time_spent_serving
        var payment_method: String? = ""

        // Only "credit_card" is shown as credit; any other method, including null, is shown as
        // cash.
        if (myCurrentOrder?.payment_method == "credit_card") {
            payment_method = resources.getString(R.string.credit)
        } else {
            payment_method = resources.getString(R.string.cash)
        }
        view!!.findViewById<TextView>(R.id.payment_method).text = payment_method
        view!!.findViewById<TextView>(R.id.cost_per_hour).text = myCurrentOrder?.payment_amount
        view!!.findViewById<TextView>(R.id.payment_amount).text = myCurrentOrder?.payment_amount_due

        view!!.findViewById<TextView>(R.id.app_percent_text).text =
            resources.getString(R.string.app_percent) + "(" + myCurrentOrder?.app_percentage + "%)"
        view!!.findViewById<TextView>(R.id.app_percent).text = myCurrentOrder?.service_fee

        view!!.findViewById<TextView>(R.id.vat_text).text =
            resources.getString(R.string.vat) + "(" + myCurrentOrder?.vat + "%)"
        view!!.findViewById<TextView>(R.id.vat_amount).text = myCurrentOrder?.vat_amount

        view!!.findViewById<TextView>(R.id.order_id).text = myCurrentOrder?.order_id

        // The amount field starts at the amount due, and the teacher can edit it before
        // confirming.
        view!!.findViewById<EditText>(R.id.payment_amount_take).setText(myCurrentOrder?.payment_amount_due)

        view!!.findViewById<RelativeLayout>(R.id.rating_spinner_section)
            .setOnClickListener { view!!.findViewById<Spinner>(R.id.rating_spinner).performClick() }
        val rating_types_spinner = NorsariaNullablePositionSpinner(
            view!!.findViewById<Spinner>(R.id.rating_spinner),
            homeActivity.getDefaultSpinnerAdapter(
                resources.getString(R.string.choose_rating_type),
                ratingOptions?.map { it?.option }?.toMutableList() ?: mutableListOf()
            ),
            object : NorsariaNullablePositionSpinner.Callback {
                override fun onItemSelected(selectedItemPosition: Int?) {
                    // A null position falls back to index 0. The id is taken from the same
                    // ratingOptions list that built the labels.
                    rating_option_id = ratingOptions!!.get(selectedItemPosition ?: 0)?.rating_option_id
                }
            },
            resources.getColor(R.color.colorHint)
        )

        // Whole-star values from 0 to 5 each get a label, and 0 clears it. A fractional rating
        // such as 2.5 leaves the previous label unchanged.
        view!!.findViewById<RatingBar>(R.id.bill_rating_bar).onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                if (rating == 0f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = ""
                } else if (rating == 1f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = resources.getText(R.string.very_bad)
                } else if (rating == 2f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = resources.getText(R.string.bad)
                } else if (rating == 3f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = resources.getText(R.string.good)
                } else if (rating == 4f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = resources.getText(R.string.very_good)
                } else if (rating == 5f) {
                    view!!.findViewById<TextView>(R.id.type_of_rating).text = resources.getText(R.string.excellent)
                }
            }
        view!!.findViewById<Button>(R.id.confirm).setOnClickListener {
            // The amount must be non-blank and not negative. Stars without an option, or an option
            // without stars, show a warning. With an option chosen the rating is sent first, and
            // ratingCustomer calls paidMoney after it succeeds. With neither chosen, paidMoney
            // runs directly.
            if (view!!.findViewById<EditText>(R.id.payment_amount_take).text.toString().trim().length != 0 && !(view!!.findViewById<EditText>(R.id.payment_amount_take).text.toString().trim().toDouble() < 0)) {
                if (view!!.findViewById<RatingBar>(R.id.bill_rating_bar).rating > 0 && rating_option_id.isNullOrEmpty()) {
                    activity?.showToast(resources.getString(R.string.you_should_choose_rating_option))
                } else if (view!!.findViewById<RatingBar>(R.id.bill_rating_bar).rating == 0.0f && !rating_option_id.isNullOrEmpty()) {

                    activity?.showToast(resources.getString(R.string.you_should_put_rating))
                } else if (!rating_option_id.isNullOrEmpty()) {
                    ratingCustomer()
                } else {
                    paidMoney()
                }
            } else {

                activity?.showToast(resources.getString(R.string.you_should_put_number))

            }

        }

    }
    /**
     * Sends the star rating and the chosen option for the current order. The stars are reset to 0
     * on every answer and every error.
     */
    private fun ratingCustomer() {
        var ratingDisposable: Disposable? = null
        homeActivity.showLoading()
        ratingDisposable = ApiService.Factory.create()
            .addRating(myCurrentOrder?.order_id, view!!.findViewById<RatingBar>(R.id.bill_rating_bar).rating.toString(), rating_option_id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({ result ->
                view!!.findViewById<RatingBar>(R.id.bill_rating_bar).rating = 0f
                if (result.message.equals("success",true)) {

                    // Only the thank-you result moves on to recording the payment. The option id
                    // is cleared first, so a later confirm does not send it again.
                    if (result.data?.result.equals("thank_you_for_rating",true)) {
                        rating_option_id = null
                        paidMoney()
                    } else {
                        activity?.showToast(result.message ?: "", type = ToastableType.Warning)
                    }
                } else {
                    // On a failed request the bill panel is hidden, and the reload decides what to
                    // show next.
                    hasOrder()
                    paid_section_new?.visibility = View.GONE

                    homeActivity.dissmisLoading()
                    activity!!.showToast(activity!!.resources.getString(R.string.someError))
                }
                ratingDisposable?.dispose()
            }, {
                view!!.findViewById<RatingBar>(R.id.bill_rating_bar).rating = 0f
                hasOrder()
                homeActivity.dissmisLoading()

                paid_section_new?.visibility = View.GONE
                ratingDisposable?.dispose()
                Log.e("Throwable", it.toString())
            })


    }

    /**
     * Records the amount typed into the bill field as paid for the current order; with no current
     * order the id is sent as null.
     */
    private fun paidMoney() {
        var disposable: Disposable? = null
        val api = ApiService.Factory.create()
        val orderId = when (myCurrentOrder != null) {
            true -> myCurrentOrder!!.order_id
            else -> null
        }
        disposable = api.paidMoney(
            orderId, view!!
                .findViewById<EditText>(R.id.payment_amount_take)
                .text.trim().toString()
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                if (it.message.equals("success", true)) {
                    // The student_has_paid result hides the bill panel. Any other success result
                    // shows the server's message as a warning.
                    if (it.data?.result == "student_has_paid") {
                        hasOrder()
                        paid_section_new?.visibility = View.GONE
                    } else {
                        homeActivity.let { it1 ->
                            showToast(
                                it1, when (it != null && it.message != null) {
                                    true -> {
                                        it.message
                                    }
                                    else -> {
                                        ""
                                    }
                                }, ToastableType.Warning
                            )
                        }
                    }
                } else if (it?.errors?.global == "token_invalid") {
                    DatabaseHelper.getHelper(homeActivity).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(homeActivity, resources.getString(R.string.token_not_provided))
                    homeActivity.finishAffinity()
                    homeActivity.startActivity(Intent(homeActivity, AccountActivity::class.java))
                    homeActivity.animateStart()
                } else {
                    showToast(homeActivity, homeActivity.resources.getString(R.string.someError))
                }
                // The order is reloaded and loading dismissed after every answer, so the screen
                // follows the server's state even when the payment failed.
                hasOrder()
                homeActivity.dissmisLoading()
                disposable?.dispose()
            }, {
                hasOrder()
                homeActivity.dissmisLoading()
                disposable?.dispose()
                Log.e("Throwable", it.toString())
            })
    }

    private fun initNewOrder() {
        // The sheet opens fully for a new order, and the arrow icon opens it again after the
        // teacher collapses it.
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        up_icon_new?.setOnClickListener {
            sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        //image of customer
        image_new?.loadImage(myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null) {
                true -> myCurrentOrder?.customer?.image
                else -> null
            }
        })
        lesson_duration_new?.text =
            myCurrentOrder?.lesson_duration
        customer_user_name_new?.text = myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null) {
                true -> myCurrentOrder?.customer?.name
                else -> null
            }
        }
        customer_rating_bar_new?.rating = myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null && myCurrentOrder?.customer?.rating != null) {
                true -> myCurrentOrder?.customer?.rating.toString().toFloat()
                else -> 0F
            }
        } ?: 0F
        call_customer_new?.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + myCurrentOrder?.let {
                when (myCurrentOrder?.customer != null) {
                    true -> myCurrentOrder?.customer?.phone
                    else -> null
                }
            })
            startActivity(intent)
        }
        bio_text_new?.text = myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null) {
                true -> myCurrentOrder?.customer?.profile
                else -> null
            }
        }
        // Both offer buttons open the same offer dialog for the current order id, and both decline
        // buttons below refuse it.
        send_offer_button_new?.setOnClickListener {
            initPaidView(
                myCurrentOrder?.let {
                    when (myCurrentOrder?.order_id != null) {
                        true -> myCurrentOrder?.order_id
                        else -> null
                    }
                }
            )
        }
        send_offer_button2_new?.setOnClickListener {
            initPaidView(
                myCurrentOrder?.let {
                    when (myCurrentOrder?.order_id != null) {
                        true -> myCurrentOrder?.order_id
                        else -> null
                    }
                }
            )
        }
        decline_button_new?.setOnClickListener {
            refuseOrder(
                myCurrentOrder?.let {
                    when (myCurrentOrder?.order_id != null) {
                        true -> myCurrentOrder?.order_id
                        else -> null
                    }
                }
            )
        }
        decline_button2_new?.setOnClickListener {
            refuseOrder(
                myCurrentOrder?.let {
                    when (myCurrentOrder?.order_id != null) {
                        true -> myCurrentOrder?.order_id
                        else -> null
                    }
                }
            )
        }
        date_text_new?.text = myCurrentOrder?.date

        time_text_new?.text = myCurrentOrder?.time

        // Type "NOW" shows the immediate label; any other type, or none, shows the scheduled
        // label.
        if (myCurrentOrder?.let {
                when (myCurrentOrder?.type != null) {
                    true -> myCurrentOrder?.type
                    else -> null
                }
            } == "NOW") {
            time_text2_new?.text = resources.getString(R.string.now)

        } else {
            time_text2_new?.text = resources.getString(R.string.scheduled)

        }

        note_text_new?.text =
            myCurrentOrder?.customer_notes

        // Only "cash" gets the cash label and icon; any other payment method is shown as a card
        // payment.
        if (myCurrentOrder?.let {
                when (myCurrentOrder?.payment_method != null) {
                    true -> myCurrentOrder?.payment_method
                    else -> null
                }
            } == "cash") {
            payment_text_new?.text =
                homeActivity.resources.getString(R.string.cash)
            payment_method_image_new?.setImageDrawable(
                resources
                    .getDrawable(R.drawable.cash)
            )
        } else {
            payment_text_new?.text =
                homeActivity.resources.getString(R.string.card)
            payment_method_image_new?.setImageDrawable(
                resources
                    .getDrawable(R.drawable.q25)
            )
        }

        // Shows "category/subject" for the order, for example "Science/Physics".
        course_test_new?.text =
            "${
                myCurrentOrder?.let {
                    when (myCurrentOrder?.subject != null
                            && myCurrentOrder?.subject?.category != null) {
                        true -> myCurrentOrder?.subject?.category?.name
                        else -> null
                    }
                }
            }" + "/" + "${
                myCurrentOrder?.let {
                    when (myCurrentOrder?.subject != null) {
                        true -> myCurrentOrder?.subject?.name
                        else -> null
                    }
                }
            }"

        // is_remote "0" means the teacher goes to the student; any other value is shown as a
        // remote video lesson.
        if (myCurrentOrder?.let {
                when (myCurrentOrder?.is_remote != null) {
                    true -> myCurrentOrder?.is_remote
                    else -> null
                }
            } == "0") {
            lessonType_text_new?.text =
                resources.getText(R.string.attendingTheTeacher)
        } else {
            lessonType_text_new?.text =
                resources.getText(R.string.remoteVideo)
        }

        location_text_new?.text =
            myCurrentOrder?.address

        image2_new?.loadCircleImage(myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null) {
                true -> myCurrentOrder?.customer?.image
                else -> null
            }
        })
        user_name2_new?.text = myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null) {
                true -> myCurrentOrder?.customer?.name
                else -> null
            }
        }

        rating_bar2_new?.rating = myCurrentOrder?.let {
            when (myCurrentOrder?.customer != null
                    && myCurrentOrder?.customer?.rating != null) {
                true -> myCurrentOrder?.customer?.rating.toString().toFloat()
                else -> 0F
            }
        } ?: 0F
        call_button_new?.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + myCurrentOrder?.let {
                when (myCurrentOrder?.customer != null) {
                    true -> myCurrentOrder?.customer?.phone
                    else -> null
                }
            })
            startActivity(intent)
        }

        order_number_new?.text = myCurrentOrder?.order_id
        order_number2_new?.text = myCurrentOrder?.order_id

        // Centres the map on the student's location. The !! requires the order and both
        // coordinates to be non-null, or this throws.
        moveCameraToLocation(
            LatLng(
                myCurrentOrder!!.latitude!!.toDouble(),
                myCurrentOrder!!.longitude!!.toDouble()
            )
        )
    }

    @SuppressLint("InflateParams")
    private fun initPaidView(order_id: String?) {
        val builder = AlertDialog.Builder(homeActivity,R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_offer, null)
        builder.setView(dialogView)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        // These are vars captured by the text watcher; the total is also kept in allPriceValue,
        // which the click listener reads, so the listener always sees the latest computed total.
        var priceWithoutVat = 0F

        var vatValue = 0F
        var priceWithVat = 0F
        val allPriceValue = Ref.FloatRef()
        val percentTV: TextView = dialogView.findViewById(R.id.percent)
        val vatTV: TextView = dialogView.findViewById(R.id.vat_text)

        val priceWithVatTV: TextView = dialogView.findViewById(R.id.all_price)
        val price: EditText = dialogView.findViewById(R.id.price)
        val allPriceTV = dialogView.findViewById<TextView>(R.id.priceWithoutVat)
        val vatPriceTV = dialogView.findViewById<TextView>(R.id.vat)
        val noteET = dialogView.findViewById<EditText>(R.id.note)
        // Both percentage labels show the order's values as floats, for example "(10.0%)".
        percentTV.text = resources.getString(R.string.app_percent) + "(" + myCurrentOrder?.app_percentage?.toFloat() + "%)"
        vatTV.text = resources.getString(R.string.vat) + "(" + myCurrentOrder?.vat?.toFloat() + "%)"

        // Each text change is debounced by 10 ms and then recomputes the figures on the main
        // thread.
        price.textChangeEvents()
            .debounce (10, java.util.concurrent.TimeUnit.MILLISECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe { event ->
                // Recalculate the app share, the VAT and the total for the entered price
                val enteredPrice = event.text.toString().toFloatOrNull() ?: 0F
                // The app share is added to the entered price, and VAT is taken on that sum. For
                // example, 100 at 10% gives 110, VAT at 15% adds 16.5, and the total is 126.5.
                // Text that does not parse counts as 0.
                priceWithoutVat = enteredPrice + enteredPrice * (myCurrentOrder?.app_percentage?.toFloat() ?: 0F) / 100
                allPriceTV.text = "$priceWithoutVat SAR"
                vatValue = priceWithoutVat * (myCurrentOrder?.vat?.toFloat() ?: 0F) / 100
                vatPriceTV.text = "$vatValue SAR"
                priceWithVat = priceWithoutVat + vatValue
                allPriceValue.element = priceWithVat
                priceWithVatTV.text = "$priceWithVat SAR"
            }


        val minimum: TextView = dialogView.findViewById(R.id.minimum)

        // Shows the order's minimum allowed bid.
        minimum.text = "${myCurrentOrder?.min_bid} SAR"

        val offerButton: Button = dialogView.findViewById(R.id.offer_button)

        // The total is read when the button is clicked, after the price watcher has updated it
        offerButton.setOnClickListener(
            OfferClickListener(this, dialogView, alertDialog, Ref.ObjectRef<Any?>().apply { element = price }, order_id,
                Ref.ObjectRef<Any?>().apply { element = noteET }, allPriceValue)
        )

        val cancelBtn= dialogView.findViewById<ImageView>(R.id.cancel)
        // The closing reveal animation runs on the dialog view before the dialog is dismissed.
        cancelBtn.setOnClickListener {

            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            revealShow(container, dialogView, false, alertDialog)

            alertDialog.dismiss()
        }


        // The reveal animation opens the dialog view over the fragment's main container once the
        // dialog is on screen.
        alertDialog.setOnShowListener {
            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            revealShow(container, dialogView, true, null)
        }
        // Back plays the closing animation and dismisses the dialog; returning false for other
        // keys lets the dialog handle them.
        alertDialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                    revealShow(container, dialogView, false, alertDialog)
                    alertDialog.dismiss()
                    true
                }
                else -> false
            }
        }
        try{
            alertDialog.show()
        }
        catch (e:BadTokenException){
            // The host window is no longer valid, so the dialog is not shown
        }
    }

    @SuppressLint("InflateParams")
    private fun showSuccess() {
        val builder = AlertDialog.Builder(homeActivity,R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_success, null)
        builder.setView(dialogView)

        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCancelable(false)

        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val cancelBtn= dialogView.findViewById<ImageView>(R.id.cancel)
        cancelBtn.setOnClickListener {

            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            revealShow(container, dialogView, false, alertDialog)

            alertDialog.dismiss()
        }
        alertDialog.setOnShowListener {
            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            revealShow(container, dialogView, true, null)
        }
        alertDialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                    revealShow(container, dialogView, false, alertDialog)
                    alertDialog.dismiss()
                    true
                }
                else -> false
            }
        }
        try{
            alertDialog.show()
        }
        catch (e:BadTokenException){
            // The host window is no longer valid, so the dialog is not shown
        }
        val handler = Handler()
        val r = object:Runnable{
            override fun run() {
                alertDialog.dismiss()
            }
        }
        // The dismiss listener below removes this auto-close, so closing the dialog early stops
        // the timer.
        handler.postDelayed(r, 7000)

        alertDialog.setOnDismissListener{
            handler.removeCallbacks(r)
        }
    }

    @SuppressLint("InflateParams")
    internal fun showCancel(message: String) {
        val builder = AlertDialog.Builder(homeActivity,R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_cancel, null)
        builder.setView(dialogView)

        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCancelable(false)

        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))



        val cancelBtn= dialogView.findViewById<ImageView>(R.id.cancel)
        cancelBtn.setOnClickListener {

            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            revealShow(container, dialogView, false, alertDialog)

            alertDialog.dismiss()
        }

        val tv = dialogView.findViewById<TextView>(R.id.text2)
        tv.text = message

        alertDialog.setOnShowListener {
            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            revealShow(container, dialogView, true, null)
        }
        alertDialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                    revealShow(container, dialogView, false, alertDialog)
                    alertDialog.dismiss()
                    true
                }
                else -> false
            }
        }
        try{
            alertDialog.show()
        }
        catch (e:BadTokenException){
            // The host window is no longer valid, so the dialog is not shown
        }
        val handler = Handler()
        val r = object:Runnable{
            override fun run() {
                alertDialog.dismiss()
            }
        }
        handler.postDelayed(r, 7000)

        alertDialog.setOnDismissListener{
            handler.removeCallbacks(r)
        }
    }

    @SuppressLint("InflateParams")
    private fun showOfferAccept() {
        // The dialog is built on the activity now in front, which App.currentDisplayedActivity
        // tracks, and is skipped if that activity is finishing.
        if(App.currentDisplayedActivity.isFinishing) return
        val builder = AlertDialog.Builder(App.currentDisplayedActivity,R.style.MyAlertDialogStyle)
        val layoutInflater = homeActivity.layoutInflater
        val dialogView = layoutInflater.inflate(R.layout.dialog_accept_offer, null)
        builder.setView(dialogView)

        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val cancelBtn= dialogView.findViewById<ImageView>(R.id.cancel)
        cancelBtn.setOnClickListener {

            // The animation runs only when the main container is found; the dialog is dismissed
            // either way.
            if (requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)!=null){
                val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                revealShow(container, dialogView, false, alertDialog)
            }

            alertDialog.dismiss()
        }
        alertDialog.setOnShowListener {
            if (requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)!=null){
                val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                revealShow(container, dialogView, true, null)
            }
        }
        alertDialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                    revealShow(container, dialogView, false, alertDialog)
                    alertDialog.dismiss()
                    true
                }
                else -> false
            }
        }
        try{
            alertDialog.show()
        }
        catch (e:BadTokenException){
            // The host window is no longer valid, so the dialog is not shown
        }


        val handler = Handler()
        val r = object:Runnable{
            override fun run() {
                alertDialog.dismiss()
            }
        }
        // Closes the acceptance popup after 7 seconds unless it was dismissed first; the dismiss
        // listener removes the pending runnable.
        handler.postDelayed(r, 7000)

        alertDialog.setOnDismissListener{
            handler.removeCallbacks(r)
        }







    }

    /**
     * Shows the bill and a rating form for a paid order in a dialog. Unlike the bill panel, it can
     * be cancelled, and ShowRatingDialogSubmitListener receives the stars, the order and the
     * dialog.
     */
    private fun showRatingDialog(orderReview: HasOrderResult.Data.Order?) {
        val mBuilder =
            AlertDialog.Builder(homeActivity, R.style.MyAlertDialogStyle)
        val mInflater = layoutInflater
        val dialogView = mInflater.inflate(R.layout.dialog_bill_rating, null)
        mBuilder.setView(dialogView)
        val dialog = mBuilder.create()
        dialog.setCancelable(true)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        (dialogView.findViewById(R.id.payment_date) as TextView).text = orderReview?.date
        (dialogView.findViewById(R.id.hour_of_lesson) as TextView).text =
            orderReview?.time_spent_serving
        (dialogView.findViewById(R.id.payment_method) as TextView).text =
            if (orderReview?.payment_method.equals("credit_card")) resources.getString(R.string.credit) else resources.getString(
                R.string.cash
            )
        (dialogView.findViewById(R.id.cost_per_hour) as TextView).text =
            orderReview?.payment_amount
        (dialogView.findViewById(R.id.payment_amount) as TextView).text =
            orderReview?.payment_amount_due
        (dialogView.findViewById(R.id.app_percent_text) as TextView).text =
            resources.getString(R.string.app_percent) + "(" + orderReview?.app_percentage + "%)"
        (dialogView.findViewById(R.id.app_percent) as TextView).text = orderReview?.service_fee
        (dialogView.findViewById(R.id.vat_text) as TextView).text =
            resources.getString(R.string.vat) + "(" + orderReview?.vat + "%)"
        (dialogView.findViewById(R.id.vat_amount) as TextView).text =
            orderReview?.vat_amount
        (dialogView.findViewById(R.id.order_id) as TextView).text =
            orderReview?.order_id

        dialogView.findViewById<RelativeLayout>(R.id.close).setOnClickListener(
            ShowRatingDialogSpinnerClickListener(dialogView)
        )

        val rating_type = dialogView.findViewById(R.id.rating_spinner) as Spinner
        NorsariaSpinner(rating_type, homeActivity.let { homeActivity ->
            getDefaultSpinnerAdapter(
                homeActivity,
                resources.getString(R.string.choose_rating_type),
                ratingOptions?.map { it?.option }?.toMutableList() ?: arrayListOf()
            )
        }, object : NorsariaSpinner.Callback {
            override fun onItemSelected(position: Int) {
                // The position indexes ratingOptions directly; a null list leaves the id null.
                rating_option_id = ratingOptions?.get(position)?.rating_option_id

            }

        }, resources.getColor(R.color.colorHint)
        )

        val typeOfRating = dialogView.findViewById(R.id.typeOfRating) as TextView
        val ratingBar_mRatingBar =
            dialogView.findViewById(R.id.ratingBar_mRatingBar) as RatingBar
        ratingBar_mRatingBar.onRatingBarChangeListener =
            object : RatingBar.OnRatingBarChangeListener {
                // Same labels as the bill panel: whole stars from 1 to 5 get a word, 0 clears it,
                // and fractional values keep the previous word.
                override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
                    if (rating == 0f) {
                        typeOfRating.text = ""
                    } else if (rating == 1f) {
                        typeOfRating.text = resources.getText(R.string.very_bad)
                    } else if (rating == 2f) {
                        typeOfRating.setText(resources.getText(R.string.bad))
                    } else if (rating == 3f) {
                        typeOfRating.text = resources.getText(R.string.good)
                    } else if (rating == 4f) {
                        typeOfRating.setText(resources.getText(R.string.very_good))
                    } else if (rating == 5f) {
                        typeOfRating.text = resources.getText(R.string.excellent)
                    }
                }
            }

        dialogView.findViewById<Button>(R.id.submit).setOnClickListener(
            ShowRatingDialogSubmitListener(
                this,
                Ref.ObjectRef<RatingBar>().apply { element = ratingBar_mRatingBar },
                orderReview,
                dialog
            )
        )


        dialog.setOnShowListener {
            val mainContainer = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)

            revealShow(mainContainer, dialogView, true, null)
        }
        // Back plays the closing animation and dismisses the dialog; other keys are left to the
        // dialog.
        dialog.setOnKeyListener { dialog1: DialogInterface, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                val mainContainer = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                revealShow(mainContainer, dialogView, false, dialog)
                dialog.dismiss()
                return@setOnKeyListener true
            } else
                return@setOnKeyListener false
        }


        try {
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
        }
    }

    /**
     * Sends the teacher's offer for order_id with the bid, the note and the total price. On
     * success it collapses and hides the new-order sheet, shows the confirmation and reloads the
     * order. Loading is dismissed and the request disposed after every answer.
     */
    fun createOffer(order_id: String?, bid: String?, service_provider_notes: String?, all_price: String?) {


        homeActivity.showLoading()
        hideKeyboard(this.activity)

        val mDisposable = Ref.ObjectRef<Disposable>()
        mDisposable.element = ApiService.Factory.create()
            .createOffer(
                order_id,
                bid,
                service_provider_notes,
                all_price
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                {
                    // Both the message and the result are compared case-sensitively.
                    if (it.message != null && it.message == "success" && it.data?.result.equals(
                            "offer_has_been_successfully_sent",
                            false
                        )
                    ) {
                        sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                        new_order_new?.visibility = View.GONE
                        showSuccess()
                        hasOrder()
                    } else {
                        hasOrder()

                        // An invalid token stops the location service before logging out, so no
                        // location updates continue for the old session.
                        if (it.errors?.global != null && it.errors?.global == "token_invalid") {
                            homeActivity.showToast(
                                resources.getString(R.string.token_invalid),
                                ToastableType.Warning
                            )
                            stopLocationService()
                            logout(homeActivity)

                        } else if (it.errors?.global != null && it.errors?.global == "this_subject_is_not_included_in_your_subjects_list") {
                            homeActivity.showToast(
                                resources.getString(R.string.this_subject_is_not_included_in_your_subjects_list),
                                ToastableType.Warning
                            )
                        } else if (it.errors?.bid != null && it.errors?.bid == "this_bid_is_less_than_the_minimum_allowed_bit") {
                            homeActivity.showToast(
                                resources.getString(R.string.this_bid_is_less_than_the_minimum_allowed_bit)
                            )
                        } else if (it.errors?.global != null && it.errors?.global == "offers_can_no_longer_be_made") {
                            homeActivity.showToast(
                                resources.getString(R.string.this_bid_is_less_than_the_minimum_allowed_bit)
                            )
                        } else {
                            homeActivity.showToast(
                                resources.getString(R.string.someError)
                            )
                        }
                    }

                    // Runs after both branches, so the request is disposed and loading dismissed
                    // whatever the answer was.
                    mDisposable.element?.dispose()
                    dissmisLoading(homeActivity)
                },
                CreateOfferErrorConsumer(this, mDisposable)
            )

    }

    /**
     * Declines the order on the server; RefuseOrderSuccessConsumer and RefuseOrderErrorConsumer
     * handle the answer and dispose the request through the shared reference.
     */
    private fun refuseOrder(order_id: String?) {


        homeActivity.showLoading()
        hideKeyboard(this.activity)

        val mDisposable = Ref.ObjectRef<Disposable?>()
        mDisposable.element = ApiService.Factory.create()
            .refuseOrder(
                order_id
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                RefuseOrderSuccessConsumer(this, mDisposable),


                RefuseOrderErrorConsumer(this, mDisposable)
            )

    }

    // Shows the time elapsed since the lesson started as "00:mm:ss" and schedules the next tick.
    private fun initTimer() {
        // The pattern has no locale or time zone, so the start time is read with the device's
        // defaults.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val myCurrentOrderStartTime =
            simpleDateFormat.parse(myCurrentOrder?.start_lesson_timestamp)
        if (myCurrentOrder != null && myCurrentOrder?.order_id != null) {
            // A start time in the future, for example when the device clock is behind the server,
            // counts as 0 elapsed time.
            var diff = Date().time - myCurrentOrderStartTime.time
            if (diff < 0) {
                diff = 0
            }
            // The minutes are split from the fraction. For example, 90500 ms is 1.508… minutes:
            // the minutes are 1, the fraction 0.508… times 60 gives 30 seconds, and the text reads
            // 00:01:30.
            var elapsedMinutes = (diff / 60000.toDouble()).toString()
            var sec = "0"
            if (elapsedMinutes.contains(".")) {
                sec = elapsedMinutes.split(".")[1]
                elapsedMinutes = elapsedMinutes.split(".")[0]
                if (sec.isNotEmpty()) {
                    sec = (("0." + sec).toDouble() * 60).toInt().toString()
                }
            }
            if (sec.length > 3) {
                sec = sec.substring(0, 3)
            }
            if (diff < 60000) {
                elapsedMinutes = "0"
            }
            val time = requireView().findViewById<TextView>(R.id.time)
            time?.text = arabicToDecimal("00:" + String.format(
                "%02d",
                elapsedMinutes.toInt()
            ) + ":" + String.format("%02d", sec.toInt()))

            // Schedules the next tick one second later and passes it the parsed start time.
            timerHandler.postDelayed(TimerTickRunnable(this, Ref.ObjectRef<Any?>().apply { element = myCurrentOrderStartTime }), 1000)
        }
    }

    /**
     * Shows the expected time to arrival as hh:mm:ss and starts a one-second countdown. A null
     * time does nothing.
     */
    private fun initDescendingTimerForArrival(timeInSeconds: Int?) {
        if (timeInSeconds == null)
            return
        val hours: Int
        val minutes: Int
        val seconds: Int
        // For example, 45 gives 00:00:45, 125 gives 00:02:05, and 3725 gives 01:02:05.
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
        // fragment therefore shares the same countdown. Without the server's teacher_arrive_time,
        // ArrivalTimerTask counts the estimate shown above down by one second per tick.
        if (runnableCodeForDescendingTimer == null)
            runnableCodeForDescendingTimer = if (myCurrentOrder?.teacher_arrive_time.isNullOrEmpty()) ArrivalTimerTask(this) else object : Runnable {
                override fun run() {
                    myCurrentOrder?.let {
                        if (it.teacher_arrive_time.isNullOrEmpty().not()) {
                            val currentTime = System.currentTimeMillis()
                            val time = it.teacher_arrive_time?.replace("T", " ")
                            time?.let {
                                val teacherArriveTime = formatDateOrder(it).time
                                // The seconds left to the server's arrival time. For example, 150
                                // s shows only the minute count, 2, after the fixed prefix; an
                                // hour or more shows hours and minutes, and under a minute shows
                                // seconds.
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
                                val diff = when {
                                    hours > 0 -> "${hours.toString().arabicToDecimal()} ${resources.getString(R.string.hour)} و ${minutes.toString()
                                        .arabicToDecimal()} ${resources.getString(R.string.minute)}"
                                    minutes > 0 -> "${minutes.toString().arabicToDecimal()} ${resources.getString(R.string.minute)}"
                                    seconds > 0 -> "${seconds.toString().arabicToDecimal()} ${resources.getString(R.string.second)}"
                                    else -> "00:00:00".arabicToDecimal()
                                }
                                // At exactly zero the shared countdown handler is cleared, so no
                                // further tick is posted after this one.
                                if (hours == 0 && minutes == 0 && seconds == 0)
                                    stopDescendingTimer()
                                requireView().findViewById<TextView>(R.id.time_expected).text =
                                    "باقي على الوصول $diff".arabicToDecimal()
                            }
                        }
                    }
                    // Each run posts itself again one second later, until stopDescendingTimer or
                    // onPause clears the handler.
                    descendingTimerHandler.postDelayed(this, 1000)
                }
            }
        // Clears pending callbacks first, so a second call does not start a second chain on the
        // shared handler.
        descendingTimerHandler.removeCallbacksAndMessages(null)
        descendingTimerHandler.postDelayed(runnableCodeForDescendingTimer!!, 1000)
    }

    /**
     * Slides the marker from its position to finalPosition over 3000 ms, moving it every 16 ms
     * with an accelerate-decelerate curve. The tag keeps the destination.
     */
    private fun moveMarker(myMarker: Marker, finalPosition: LatLng) {
        val startPosition = myMarker.position
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val interpolator: Interpolator = AccelerateDecelerateInterpolator()
        val durationInMs = 3000.0f
        var hideMarker: Boolean = false
        var runnable: Runnable? = null
        runnable = object : Runnable {
            override fun run() {
                val elapsed: Long = SystemClock.uptimeMillis() - start
                // At 1500 ms the linear fraction is 0.5, and this curve also gives 0.5, so the
                // marker is at the midpoint. At 3000 ms and later the fraction is 1 or more, and
                // the animation stops.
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
        // With the permissions granted, CheckLocationPermissionAction asks for the location
        // settings (code 251) and enables the location when a provider is on.
        checkPermission(CheckLocationPermissionAction(this))
    }

    /**
     * Runs funResult once the location permissions are granted, and otherwise requests them with
     * code 1003.
     */
    fun checkMapPermission(funResult: () -> Unit) {
        checkPermission({ enabledMapLocation(funResult) }, 1003)
    }

    // 1002 asks for the location service, 1003 for the map
    private fun checkPermission(funResult: () -> Unit, code: Int = 1002) {
        val fineLocationGranted = ContextCompat.checkSelfPermission(
            homeActivity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseLocationGranted = ContextCompat.checkSelfPermission(
            homeActivity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Both fine and coarse location must be granted; otherwise an explanation dialog comes
        // first, and the system request is made from its callback.
        if (fineLocationGranted && coarseLocationGranted) {
            funResult()
        } else {
            // From Android 10 background location is requested as well, since that is where it
            // became a separate permission.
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
                homeActivity,
                requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            ) {
                ActivityCompat.requestPermissions(
                    homeActivity,
                    permissions,
                    code
                )
            }
        }

    }

    /**
     * Handles only codes 1002 and 1003. When every result is granted, the matching check runs
     * again. A denial or an empty result shows a snackbar whose action retries.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1002 || requestCode == 1003) {
            if (grantResults.isNotEmpty()) {
                // find returns the first result that is not granted, so null means every
                // permission was granted.
                if (grantResults.find { r ->
                        r != PackageManager.PERMISSION_GRANTED
                    } == null) {
                    when (requestCode) {
                        1003 -> checkMapPermission { initMapWithPermission() }
                        1002 -> checkPermission()
                    }
                } else {
                    homeActivity.showSnakbar(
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
                // An empty result array means the request was interrupted before the user
                // answered, and it is treated like a denial.
                homeActivity.showSnakbar(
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
     * Starts LocationService only when startLocation is set, then centres the camera on
     * userLocation. Errors, for example from a null location, are logged and ignored.
     */
    fun enabledLocation() {
        try {
            if (startLocation) {
                homeActivity.startService(Intent(homeActivity, LocationService::class.java))
                startLocation = false
            }
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, LocationUtil.MapZoom))
        } catch (e: Throwable) {
            Log.e("Throwable", e.toString())
        }
    }

    /**
     * Simply runs the callback.
     */
    fun enabledMapLocation(funResult: () -> Unit) {
        funResult()
    }

    /**
     * Wires the toolbar: the location card recentres on userLocation, the menu loads the side data
     * before opening the drawer, and the bell opens the notification list.
     */
    private fun initViews() {
        requireView().findViewById<CardView>(R.id.currentLocation).setOnClickListener {
            userLocation?.let { mLatLng ->
                moveCameraToLocation(mLatLng)
            }
        }

        requireView().findViewById<ImageView>(R.id.menu).setOnClickListener {
            homeActivity.getSideData()
            homeActivity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }

        requireView().findViewById<ImageView>(R.id.my_notification).setOnClickListener {
            homeActivity.startActivity(
                Intent(
                    homeActivity,
                    NotificationListActivity::class.java
                )
            )
            // The unread count is cleared on the in-memory user only, and the badge is hidden
            // right away.
            user?.let {
                it.new_notifications = "0"
            }
            requireView().findViewById<CardView>(R.id.card_notification).visibility = View.GONE
        }
    }

    /**
     * Marks the user's state as "0" in the local database, stops LocationService, removes the
     * notification with id 0 and disconnects the socket.
     */
    fun stopLocationService() {
        user?.user_id?.let { user_id ->
            DatabaseHelper.getHelper(homeActivity).updateUserState(user_id, "0")
        }
        homeActivity.stopService(
            Intent(
                homeActivity,
                LocationService::class.java
            )
        )
        NotificationUtil.remove(homeActivity, 0)
        Socket.staticDisconnect()

    }

    /**
     * Starts the permission chain, which leads to the location service, only when the service is
     * not already running and the user's online flag is "1".
     */
    fun startLocationService() {
        if (!isServiceRunning(homeActivity, LocationService::class.java) && user?.online == "1")
            checkPermission()
    }

    /**
     * Results of the settings screens. LocationUtil.LocationCode and 251 retry the permission
     * chain when accepted, and 252 retries the map setup. When cancelled, each shows a snackbar
     * whose action tries again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LocationUtil.LocationCode && resultCode == Activity.RESULT_OK) {
            checkPermission()
        } else if (requestCode == LocationUtil.LocationCode && resultCode == Activity.RESULT_CANCELED) {
            homeActivity.showSnakbar(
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
            homeActivity.showSnakbar(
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
            homeActivity.showSnakbar(
                requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id,
                resources.getString(R.string.thisPermissionIsReq),
                onAction = {
                    checkMapPermission { initMap(requireView(), null) }
                }
            )
        }
    }

    /**
     * Looks up the country under the map's camera target and hides the not-supported message when
     * none is found. Errors are swallowed.
     */
    fun checkLocationService(isUpdateMyLocation: Boolean = true) {
        try {
            val countryName = LocationUtil.getCountryName(homeActivity, mMap?.cameraPosition?.target)
            if (countryName == null) {
                requireView().findViewById<TextView>(R.id.messageNotSupported).visibility =
                    View.GONE
            }
        } catch (e: Throwable) {
        }
    }


    @SuppressLint("MissingPermission")
    private fun initMap(view: View, savedInstanceState: Bundle?) {
        checkMapPermission { initMapWithPermission() }

    }

    /**
     * MapView needs its host to forward lifecycle calls, so onCreate and onResume are called here,
     * and onResume, onPause, onDestroy and onLowMemory forward them later. Passing null to
     * onCreate means no saved map state is restored.
     */
    fun initMapWithPermission() {
        mMapView = requireView().findViewById(R.id.map)
        mMapView?.let { mapView ->
            mapView.onCreate(null)
            mapView.onResume()
            mapView.getMapAsync { googleMap ->
                // MapReadyCallback assigns mMap and sets the camera and the map listeners.
                MapReadyCallback(this).onMapReady(googleMap)
                checkLocationService(true)
            }
        }
    }

    /**
     * These are static, so they outlive a single fragment instance and are shared by all of them.
     */
    companion object {
        /**
         * Set by MapReadyCallback; it stays null until the map is ready, and calls made on it
         * before then are skipped.
         */
        var mMap: GoogleMap? = null
        val descendingTimerHandler = Handler()
        var runnableCodeForDescendingTimer: Runnable? = null
        /**
         * The order currently shown. endLesson replaces it with the server's copy, and the panels,
         * dialogs and timers read it directly.
         */
        var myCurrentOrder: HasOrderResult.Data.Order? = null
        /**
         * Removes every pending callback on the shared handler, which stops the arrival countdown
         * for any instance.
         */
        fun stopDescendingTimer() {
            descendingTimerHandler.removeCallbacksAndMessages(null)
        }

        /**
         * Clears all markers, routes and shapes from the shared map.
         */
        fun clearAllMarkers() {
            mMap?.clear()
        }
    }

    /**
     * Refreshes the profile, and when an order is shown it restarts the arrival estimate and
     * redraws the route. The estimate is needed again because onPause clears the countdown.
     */
    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
        getUserData()
        myCurrentOrder?.let {
            calcTimeByDirection()
            val user = DatabaseHelper(homeActivity).getLocalUser()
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
        // The countdown stops while the fragment is not visible; onResume starts it again through
        // calcTimeByDirection.
        descendingTimerHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Disposes the kept subscriptions, destroys the MapView and stops the shared countdown before
     * the fragment is destroyed.
     */
    override fun onDestroy() {
        if (statusDisposable != null)
            statusDisposable!!.dispose()

        if (createDisposable != null)
            createDisposable!!.dispose()
        if (updateDisposable != null)
            updateDisposable!!.dispose()
        if (cancelDisposable != null)
            cancelDisposable!!.dispose()

        if (SerivceFinishedDisposable!=null)
            SerivceFinishedDisposable!!.dispose()

        if (orderHasBeenCancelledByAdminDisposable!=null)
            orderHasBeenCancelledByAdminDisposable!!.dispose()

        if (changeLocationDisposable!=null)
            changeLocationDisposable!!.dispose()

        if (ComplaintHasArisenDisposable!=null)
            ComplaintHasArisenDisposable!!.dispose()


        if (updateScreenDisposable!=null)
            updateScreenDisposable!!.dispose()


        if (getBillDisposable!=null)
            getBillDisposable!!.dispose()

        if (ratingsDisposable!=null)
            ratingsDisposable!!.dispose()
        if (customerPaidDisposable!=null)
            customerPaidDisposable!!.dispose()


        if (userDisposable!=null)
            userDisposable!!.dispose()


        if (provider_start_orderDisposable!=null)
            provider_start_orderDisposable!!.dispose()

        if (event_order_was_canceled_disposable!=null)
            event_order_was_canceled_disposable!!.dispose()
        acceptOfferDisposable?.dispose()
        offerNotSelectedDisposable?.dispose()


        if (mMapView!=null)
            mMapView!!.onDestroy()

        descendingTimerHandler.removeCallbacksAndMessages(null)

        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (mMapView!=null)
            mMapView!!.onLowMemory()

    }






    /**
     * Configures and initializes the chat SDK and its file, picture and audio modules on each
     * call; an exception there is printed, and the login below still runs. A session that is
     * already live only syncs the name, a stored login authenticates again, and otherwise a new
     * login starts.
     */
    private fun authWithFirebase() {
        try {


            val config = Configuration.Builder()
                    .firebaseRootPath("app")
                    .publicRoomCreationEnabled(true)
                    .pushNotificationSound("default")
                    .pushNotificationsForPublicChatRoomsEnabled(false)
                    .publicChatRoomLifetimeMinutes(TimeUnit.HOURS.toMinutes(24))
                    .build()

            ChatSDK.initialize(context, config, FirebaseNetworkAdapter::class.java, BaseInterfaceAdapter::class.java)

            FirebaseFileStorageModule.activate()
            ProfilePicturesModule.activate()
            AudioMessageModule.activate()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Already authenticated in this session: just sync the name and load the rooms
        if (ChatSDK.auth().isAuthenticatedThisSession) {
        ChatSDK.core().currentUserModel().name = user?.name
            getPublicRooms()
        } else if (ChatSDK.auth().isAuthenticated) {
            // If authenticating again with the stored login fails, the method falls back to
            // logging in with the user's details.
            disposableList.add(ChatSDK.auth().authenticate()
                    .subscribe(Action {
                        ChatSDK.core().currentUserModel().name = user?.name
                        getPublicRooms()
                    }, Consumer<Throwable> {
                        startAuth()
                    }))
        } else {
            startAuth()
        }
    }

    private fun startAuth() {
        // The chat account is derived from the current user's id, and the user's name is attached
        // as metadata.
        val details = AccountDetails.username(user?.user_id +"@chat.example", "CHAT_ACCOUNT_PASSWORD_PLACEHOLDER")
        details.setMetaValue("name",user?.name)
        authenticateWithDetails(details)

    }


    /**
     * Logs in to chat with accountDetails; the authenticating guard drops any call made while an
     * attempt is running. On success the chat name is synced and the rooms loaded.
     */
    private fun authenticateWithDetails(accountDetails: AccountDetails?) {
        if (authenticating) {
            return
        }
        authenticating = true

        disposableList.add(ChatSDK.auth().authenticate(accountDetails)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    authenticating = false
                }
                .subscribe(Action {


                    ChatSDK.core().currentUserModel().name = user?.name
                    getPublicRooms()
                }, Consumer<Throwable> {

                    try {
                        // Unknown user: retry as a registration
                        if ((it as FirebaseAuthInvalidUserException).errorCode == "ERROR_USER_NOT_FOUND") {
                            accountDetails?.type = AccountDetails.Type.Register
                            // The guard is reset by hand because this attempt's doFinally runs
                            // only after this consumer returns; without the reset the retry would
                            // stop at the guard.
                            authenticating = false
                            authenticateWithDetails(accountDetails)
                        }
                    }
                    catch (e: java.lang.ClassCastException){
                        Log.e("ClassCastException","in authenticateWithDetails method in MainFragment ")
                    }
                    ChatSDK.logError(it)
                }))
    }

    private fun getPublicRooms() {
        // Reads the public threads once; rooms created later are only seen after the next call.
        rooms = ChatSDK.thread().getThreads(ThreadType.Public)
    }


    /**
     * Opens the chat thread whose name equals the current order id and stores the room and order
     * ids in Hawk. With no loaded rooms or no match, it shows a message that chat is not
     * available.
     */
    private fun openMyRoom() {

        if (rooms != null) {
            for (thread in rooms!!) {
                if (thread.getName()==myCurrentOrder?.order_id) {
                    Hawk.put("RoomId", thread.entityID)
                    Hawk.put("OrderId", myCurrentOrder?.order_id)
                    ChatSDK.ui().startChatActivityForID(ChatSDK.shared().context(), thread.getEntityID())
                    return
                }
            }
        }
        showToast(homeActivity,homeActivity.resources.getString(R.string.you_can_not_start_message))

    }

/**
 * Shows the cancel dialog with the sorry title and the given text. Tapping outside does not close
 * it, and it closes by itself after 7 seconds unless dismissed first.
 */
private fun showCancelDialog(title: String) {
    val dialogBuilder = AlertDialog.Builder(homeActivity, R.style.MyAlertDialogStyle)
    val dialogView = layoutInflater.inflate(R.layout.dialog_cancel, null)

    dialogBuilder.setView(dialogView)
    val alertDialog = dialogBuilder.create()
    alertDialog.setCancelable(false)
    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    if (alertDialog.window != null) {
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    dialogView.findViewById<ImageView>(R.id.cancel).setOnClickListener {
        revealShow(requireView().findViewById(R.id.mainContainer), dialogView, false, alertDialog)
        alertDialog.dismiss()
    }

    dialogView.findViewById<TextView>(R.id.text1).text=resources.getString(R.string.sorry)
    dialogView.findViewById<TextView>(R.id.text2).text=title

    alertDialog.setOnShowListener {
        revealShow(requireView().findViewById(R.id.mainContainer), dialogView, true, null)
    }

    alertDialog.setOnKeyListener { _, keyCode, _ ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            revealShow(requireView().findViewById(R.id.mainContainer), dialogView, false, alertDialog)
            alertDialog.dismiss()
            true
        }
        else false
    }
    try {
        alertDialog.show()
    } catch (e: WindowManager. BadTokenException){

    }
    // Close the dialog on its own after 7 seconds
    val handler = Handler()
    val runnable = Runnable {
        alertDialog.dismiss()
    }
    handler.postDelayed(runnable, 7000)
    alertDialog.setOnDismissListener {
        handler.removeCallbacks(runnable)
    }

}


      /**
       * Requires a non-null order with both coordinates. The !! calls throw before the try block
       * if any is missing.
       */
      internal fun addStudentMarker(currentOrder: HasOrderResult.Data.Order?) {
        val markerLat =LatLng(currentOrder?.latitude?.toDouble()!!,currentOrder!!.longitude?.toDouble()!!)
          val image=currentOrder.customer?.image
          val userId=currentOrder.customer?.user_id
          val name= currentOrder.customer?.name
        try {

            // The marker shows the student's picture at the order's location (the placeholder
            // when he has none).
            homeActivity.runOnUiThread(AddStudentMarkerRunnable(this, image ?: "", markerLat))
        }
        catch (e: java.lang.Exception){
            Log.e("addStudentMarker","exception")
        }

    }

    /**
     * Fills the drawer header from the user: picture, rating (0 when missing), phone, name and
     * online switch. Nothing is filled when there is no user.
     */
    private fun initUserDataInDrawer(){
        if (user != null){
            requireView().findViewById<RoundedImageView>(R.id.user_image2).loadImage(user?.image)
            requireView().findViewById<RatingBar>(R.id.rating_bar3).rating =if (user != null && user?.rating != null) user?.rating?.toFloat()!! else 0f
            requireView().findViewById<TextView>(R.id.number_text2).text = user?.phone
            requireView().findViewById<TextView>(R.id.user_name3).text = user?.name
            // The checked state is set while no listener is attached, so it triggers no change
            // callback.
            requireView().findViewById<SwitchCompat>(R.id.online2).isChecked = user?.online.equals("1")
            // The online state is changed through the click handler below
            requireView().findViewById<SwitchCompat>(R.id.online2).setOnCheckedChangeListener { _, _ -> }
            // ToggleOnlineClick gets the click on the online switch.
            requireView().findViewById<SwitchCompat>(R.id.online2).onClick(ToggleOnlineClick(this))
        }
    }
}

/**
 * Reads an order time written as "yyyy-MM-dd HH:mm:ss" (callers turn the ISO "T" into a space),
 * in the device's time zone; anything after the seconds, such as a fraction, is ignored.
 */
internal fun formatDateOrder(date: String): Date =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date)!!
