package com.norsaria.hessati.main.homeTeacher

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import co.omarhaj.core.utils.DisposableList
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.RatingOptionsResult
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.NotificationUtil
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.loadResourceImage
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showFirstTime
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class HomeFragment(activity: HomeActivity) : Fragment() {

    var activity: HomeActivity = activity
    lateinit var sheetBehavior: BottomSheetBehavior<View>
    private var user: UpdateAccountResult.Data.User? = null
    private var firstCurrentLocation = true
    /**
     * The stored location is parsed once, when the fragment is constructed. Writes to
     * "CurrentLocation" made later are not seen by this field.
     */
    private var userLocation: LatLng? =
        Gson().fromJson(Hawk.get("CurrentLocation", String()), LatLng::class.java)
    private var mMapView: MapView? = null
    private var location: LatLng? = null
    private var mMarkers: MutableList<Marker> = ArrayList<Marker>()
    private var startProviderServiceFirstTime = true
    /**
     * Handler() binds to the Looper of the constructing thread, so the fragment must be built on a
     * thread that has one.
     */
    private val timerHandler = Handler()
    private var neededDrawShortestPath = true
    private var disposableList = DisposableList()
    private var startMarker: Marker? = null
    private var startLocation = false
    private var studentPickedMyOffer = false
    private var button3_new: Button? = null
    private var button2_new: Button? = null
    private var rating_option_id: String? = null
    private var authenticating = false
    private var lastOpenned: Marker? = null
    private var rooms: List<co.omarhaj.core.dao.Thread>? = null

    private var ComplaintHasArisenDisposable: Disposable? = null
    private var SerivceFinishedDisposable: Disposable? = null
    private var acceptOfferDisposable: Disposable? = null
    private var cancelDisposable: Disposable? = null
    private var changeLocationDisposable: Disposable? = null
    private var createDisposable: Disposable? = null
    private var customerPaidDisposable: Disposable? = null
    private var event_YOUR_OFFER_WAS_NOT_SELECTED: Disposable? = null
    private var event_order_was_canceled_disposable: Disposable? = null
    private var fcmDisposable: Disposable? = null
    private var getBillDisposable: Disposable? = null
    private var orderHasBeenCancelledByAdminDisposable: Disposable? = null
    private var provider_start_orderDisposable: Disposable? = null
    private var ratingsDisposable: Disposable? = null
    private var statusDisposable: Disposable? = null
    private var updateDisposable: Disposable? = null
    private var updateScreenDisposable: Disposable? = null
    private var userDisposable: Disposable? = null

    private var ONLINE_LESSON_NEW: RelativeLayout? = null
    private var bio_text_new: TextView? = null
    private var call_button_new: CardView? = null
    private var call_customer2_new: CardView? = null
    private var call_customer_new: CardView? = null
    private var cancel_order_new: Button? = null
    private var chat_new: RelativeLayout? = null
    private var course_test_new: TextView? = null
    private var current_order_count_new: TextView? = null
    private var customer_rating_bar2_new: RatingBar? = null
    private var customer_rating_bar_new: RatingBar? = null
    private var customer_user_name2_new: TextView? = null
    private var customer_user_name_new: TextView? = null
    private var date_text_new: TextView? = null
    private var decline_button2_new: Button? = null
    private var decline_button_new: Button? = null
    private var hello_section_new: RelativeLayout? = null
    private var image2_new: RoundedImageView? = null
    private var image3_new: RoundedImageView? = null
    private var imageView6_new: ImageView? = null
    private var imageView7_new: ImageView? = null
    private var image_new: RoundedImageView? = null
    private var lessonType_text_new: TextView? = null
    private var lesson_duration_new: TextView? = null
    private var lesson_time_section_new: RelativeLayout? = null
    private var location_text_new: TextView? = null
    private var new_order_new: RelativeLayout? = null
    private var note_text_new: TextView? = null
    private var on_way_section_new: RelativeLayout? = null
    private var order_number2_new: TextView? = null
    private var order_number_new: TextView? = null
    private var paid_section_new: RelativeLayout? = null
    private var payment_method_image_new: ImageView? = null
    private var payment_text_new: TextView? = null
    private var rating_bar2_new: RatingBar? = null
    private var road_to_customer_image_new: ImageView? = null
    private var road_to_customer_new: CardView? = null
    private var send_notification_new: Button? = null
    private var send_offer_button2_new: Button? = null
    private var send_offer_button_new: Button? = null
    private var time_text2_new: TextView? = null
    private var time_text_new: TextView? = null
    private var up_icon_new: ImageView? = null
    private var user_name2_new: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onViewCreated already runs on the main thread, so runOnUiThread calls initMap at once,
        // before any of the views below are looked up.
        activity.runOnUiThread { initMap(view, savedInstanceState) }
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
        // The user is loaded before the drawer and sign-in steps that follow run.
        user = getUser()
        initUserDataInDrawer()
        authWithFirebase()
        // The cast throws if the layout ever declares hello_section as a different view type.
        hello_section_new = view.findViewById<View>(R.id.hello_section) as RelativeLayout
        val imageView = requireView().findViewById<ImageView>(R.id.cup_image)
        loadResourceImage(imageView, R.drawable.cup_1)
        initViews()
        initEvents()
        initBottomSheet()
        initUser()
        NotificationUtil.registerFcmToken(activity)

        // A missing flag reads as false, so the tour appears only when "FirstTime" was stored as
        // true. Clearing it afterwards keeps it to one showing.
        if (Hawk.get<Boolean>("FirstTime", false) == true) {
            showFirstTime(activity, requireView().findViewById(R.id.mainContainer))
            Hawk.put("FirstTime", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Zoom level 16 frames the surrounding streets. The location check runs after the camera move
     * is requested.
     */
    private fun moveCameraToLocation(location: LatLng, isUpdateMyLocation: Boolean = true) {
        activity.runOnUiThread {
            // mMap lives in the companion object, so every instance shares one map. Until it is
            // assigned, this call is skipped without error.
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16f))
            checkLocationService(isUpdateMyLocation)
        }
    }

    private var ratingOptions: MutableList<RatingOptionsResult.Data.RatingOption> = ArrayList()

    override fun onStart() {
        super.onStart()
        // The current-location card is clicked programmatically on every start, so its listener
        // re-centres the map before the order check runs.
        requireView().findViewById<CardView>(R.id.currentLocation).performClick()
        hasOrder()
    }

    private fun getUserData() {
        // The request runs on the io scheduler and the result is handled on the main thread,
        // because the handler touches views.
        userDisposable = ApiService.create().getUserData()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result: UpdateAccountResult? ->
                if (result?.message.equals("success", ignoreCase = true)) {
                    saveUser(result?.data?.user)
                    initUser()
                    // The count arrives as a string. The badge is shown only when it parses to
                    // more than zero. Nothing here hides the badge again, so a later zero leaves
                    // an earlier badge visible.
                    if ((result?.data?.user?.new_notifications?.toInt() ?: 0) > 0) {
                        val cardNotification: CardView = requireView().findViewById(R.id.card_notification)
                        cardNotification.visibility = View.VISIBLE
                        val notificationNumber: TextView = requireView().findViewById(R.id.notification_number)
                        notificationNumber.text = result?.data?.user?.new_notifications
                    }
                } else if (result?.errors?.global == "token_invalid") {
                    // Session is no longer valid: clear the stored account and return to sign in
                    DatabaseHelper.getHelper(activity).deleteUserState()
                    // The token and user are cleared along with the database state, so a restart
                    // does not reuse the rejected session.
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(activity, resources.getString(R.string.token_not_provided))
                    // The whole task is finished before sign in is started, so Back cannot return
                    // to a screen that needs the cleared session.
                    activity.finishAffinity()
                    activity.startActivity(Intent(activity, AccountActivity::class.java))
                    animateStart(activity)
                }
                // The subscription disposes itself after its first result or error, so each call
                // fetches once.
                userDisposable?.dispose()
            }, {
                userDisposable?.dispose()
            })
    }

    private fun initUser() {
        val textView: TextView = requireView().findViewById(R.id.name2)
        // When user is null, the safe call yields null and toString() turns it into the text
        // "null", which is what the label then shows.
        textView.text = user?.name.toString()
    }

    companion object {

        private var mMap: GoogleMap? = null
        /**
         * This is a static field, so the current order outlives any single fragment instance and
         * is visible to other code through the companion.
         */
        var myCurrentOrder: HasOrderResult.Data.Order? = null
        var runnableCodeForDescendingTimer: Runnable? = null

        fun clearAllMarkers() {
            mMap?.clear()
        }

        /**
         * This Handler is created on the thread that first touches the companion object and runs
         * its callbacks on that thread's Looper.
         */
        private val descendingTimerHandler = Handler()
        fun stopDescendingTimer() {
            // Passing null removes every pending callback and message on this handler, not just
            // the timer runnable.
            descendingTimerHandler.removeCallbacksAndMessages(null)
        }
    }
}
