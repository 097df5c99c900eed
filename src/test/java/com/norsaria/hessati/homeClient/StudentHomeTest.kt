/*
 * Robolectric tests start the signed-in student from the splash into MainActivity and give the map
 * a location fix. They fill the order form through its sheet, pickers and search field, then check
 * the screen and the order the server stored, read raw over HTTP. The teacher's side runs through
 * the API with his token and a socket that reports his position. Setup grants location, sends a
 * sticky connectivity broadcast and signs in; teardown closes the screen and every socket and
 * clears the shared SocketClient and MainFragment fields, because they outlive the activity.
 * StreetGeocoder replaces Geocoder, so every fix resolves to one street.
 */
package com.norsaria.hessati.homeClient

import android.Manifest
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.RemoteMessage
import com.norsaria.hessati.Backend
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.SocketClient
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.fcm.FirebaseMessaging
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeClient.MainFragment
import com.norsaria.hessati.main.sheet.SubjectSheet
import com.norsaria.hessati.main.sheet.offers.OffersSheets
import com.norsaria.hessati.splash.SplashActivity
import io.socket.client.IO
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/**
 * The student's home from the launcher, against the stand-in server; the teacher's side is played through the API
 * with the teacher's token and his phone's socket. Each test works in its own town, away from other tests' teachers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StreetGeocoder::class])
class StudentHomeTest {
    /**
     * Getters, so each use takes the current application and a new ApiService.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val api get() = ApiService.create()
    /**
     * Teacher sockets opened by teacher(); close() closes them after each test.
     */
    private val sockets = mutableListOf<io.socket.client.Socket>()
    /**
     * Set in device() before every test.
     */
    private lateinit var student: UpdateAccountResult.Data.User
    /**
     * Assigned only by home(); close() checks isInitialized, so teardown also works when a test
     * stops before home() has run.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private val main get() = screen.get()
    /**
     * Looked up on each use and expects exactly one MainFragment.
     */
    private val fragment get() = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()

    @Before
    fun device() {
        // Granted before any screen is built, so the home may read the device's location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "student-device")
        // The host's connectivity state, which a network receiver gets as soon as it is registered
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The sign-in comes before any screen, so the splash sends the student to his home.
        student = Backend.signIn(app, "customer", "Sara")
    }

    @After
    fun close() {
        // the home is closed, so that its fragment no longer answers the next test's events
        if (::screen.isInitialized) screen.close()
        // Closes the app's own socket and clears MainFragment's order, map, offer flag and
        // countdown, so the next test starts without them.
        sockets.forEach { it.close() }
        SocketClient.mSocket?.close()
        SocketClient.mSocket = null
        MainFragment.myCurrentOrder = null
        MainFragment.mMap = null
        MainFragment.teacherOfferPicked = false
        MainFragment.runnableCodeForDescendingTimer = null
    }

    private fun bearer(u: UpdateAccountResult.Data.User) = "Bearer ${u.token}"
    private fun <T : View> find(id: Int): T = fragment.requireView().findViewById(id)
    private fun shown(id: Int) = find<View>(id).visibility == View.VISIBLE
    /**
     * Prefers a text toast's text and falls back to a TextView set as the toast's view.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString() ?: (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()
    /**
     * Searches the view tree depth-first for a TextView whose text equals text exactly.
     */
    private fun View.has(text: String): Boolean = this is TextView && this.text.toString() == text ||
            this is ViewGroup && (0 until childCount).any { getChildAt(it).has(text) }
    /**
     * The most recently shown dialog that is still showing and contains text, or null.
     */
    private fun dialogSaying(text: String) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window!!.decorView.has(text) }
    private fun offersSheet() = main.supportFragmentManager.fragments.filterIsInstance<OffersSheets>().singleOrNull()

    /** A teacher of [subject] online at [at], his phone's socket there. */
    private fun teacher(at: LatLng, subject: String = "1", name: String = "Tariq"): UpdateAccountResult.Data.User {
        val t = Backend.register("service_provider", name)
        // Gives the teacher the single subject and his position, then turns him online.
        api.update_account(null, null, null, null, null, null, null, null, listOf(subject), null, null, null, null, null, null, null,
            null, null, null, updating = Backend.text("1"), latitude = Backend.text("${at.latitude}"),
            longitude = Backend.text("${at.longitude}"), authorization = bearer(t)).blockingFirst()
        api.toggleOnline(bearer(t)).blockingFirst()
        // Set on the socket's event thread when store_status arrives and polled below by waitFor.
        var known = false
        sockets += IO.socket(BaseApi.socketUrl, IO.Options()).apply {
            on("store_status") { known = true }
            // The token and position are sent when the socket reports it has connected.
            on(io.socket.client.Socket.EVENT_CONNECT) {
                emit("send_user_info", "{\"token\":\"${t.token}\",\"latitude\":\"${at.latitude}\",\"longitude\":\"${at.longitude}\"}")
            }
            connect()
        }
        Backend.waitFor("the teacher's socket") { known }
        return t
    }

    /** The signed-in student from the launcher to his home; with [at], the device's fix there. */
    private fun home(at: LatLng?) {
        // The home is built from the intent the splash started, so it gets what the splash put
        // into it.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        // locate() needs the map, so the wait lasts until MainFragment has one.
        Backend.waitFor("the map") { MainFragment.mMap != null }
        if (at != null) locate(at)
    }

    private fun locate(at: LatLng) {
        // deliverMyLocation must accept the fix: GPS, accurate to 5 m and stamped now; the wait
        // lasts until the fragment records exactly this point.
        assertEquals(true, MainFragment.mMap!!.deliverMyLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = at.latitude; longitude = at.longitude; accuracy = 5f; time = System.currentTimeMillis()
        }))
        Backend.waitFor("the fix") { fragment.userLocation == at }
    }

    /** Picks the subject of [id] in the subject sheet. */
    private fun chooseSubject(id: String) {
        find<View>(R.id.subject_section).performClick()
        // Lambdas look up the sheet and its list again on each call, so the waits see views
        // created later.
        val sheet = { main.supportFragmentManager.fragments.filterIsInstance<SubjectSheet>().single() }
        val rows = { sheet().requireView().findViewById<RecyclerView>(R.id.recycler) }
        Backend.waitFor("the subjects") { rows().childCount > 0 }
        // The row is taken by the subject's index in the sheet's data, which assumes the rows are
        // laid out in data order from the first one.
        val row = rows().getChildAt(sheet().displaydata!!.indexOfFirst { it.subject_id == id }).findViewById<TextView>(R.id.subject_check)
        row.performClick()
        // Done when the form's subject label shows the tapped row's text.
        Backend.waitFor("the subject") { find<TextView>(R.id.subject_choose).text == row.text }
    }

    /** Answers the picker shown under [tag] with its OK button. */
    private fun pickerOk(tag: String) {
        // The picker's OK button is found by the mdtp_ok name in the app's resources, after the
        // fragment under tag has its view.
        Backend.waitFor(tag) { main.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        main.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
            .findViewById<View>(app.resources.getIdentifier("mdtp_ok", "id", app.packageName)).performClick()
    }

    private fun createAndExpect(message: String) {
        // Toasts are cleared first, so an earlier toast with the same text cannot satisfy the
        // wait.
        ShadowToast.reset()
        find<View>(R.id.create_order).performClick()
        Backend.waitFor(message) { toast() == message }
    }

    /** A lesson of the student with [teacher] at [at] on offer [bid], the offer selected and the teacher there. */
    private fun teacherArrived(teacher: UpdateAccountResult.Data.User, at: LatLng, bid: String = "40"): String {
        // Through the API with each side's token, the order is created, the teacher bids, the
        // student selects the only offer and the teacher reports his arrival.
        val id = order(at)
        api.createOffer(id, bid, "", null, bearer(teacher)).blockingFirst()
        api.selectOffer(api.getOffers(id, bearer(student)).blockingFirst().data!!.offers!!.single()!!.offer_id, bearer(student)).blockingFirst()
        api.sendNotificationArrive(id, bearer(teacher)).blockingFirst()
        return id
    }

    /**
     * Creates the order through the API rather than the screen and returns its id.
     */
    private fun order(at: LatLng, subject: String = "1") = api.createOrder(NewOrderModel(subject_id = subject, address = "Home",
        latitude = "${at.latitude}", longitude = "${at.longitude}"), bearer(student)).blockingFirst().data!!.order!!.order_id!!

    /** The order as the server keeps it, every field. */
    private fun serverOrder(id: String) = JSONObject(OkHttpClient().newCall(Request.Builder().url("${BaseApi.url}orders?order_id=$id")
        .header("Authorization", bearer(student)).build()).execute().body()!!.string()).getJSONObject("data").getJSONArray("orders").getJSONObject(0)

    /**
     * The order's coordinates must be Taif's, which come from the picked prediction and not from
     * the device's fix.
     */
    @Test
    fun ordersALessonNowAndWaitsForOffers() {
        val taif = LatLng(21.2703, 40.4158)
        teacher(LatLng(21.28, 40.42))
        home(LatLng(21.30, 40.45))
        // The user's marker sits at the fix and the address comes from StreetGeocoder.
        Backend.waitFor("the user's marker") { fragment.mMarker?.position == LatLng(21.30, 40.45) && fragment.model.address == StreetGeocoder.STREET }
        assertEquals("Sara", main.findViewById<TextView>(R.id.user_name).text.toString())
        chooseSubject("1")

        val search = find<AutoCompleteTextView>(R.id.searchAddress)
        search.setText("Taif")
        Backend.waitFor("the predictions") { search.adapter.count > 0 }
        // Robolectric leaves the app's window invisible, so the platform skips showing the drop-down: shown here
        search.showDropDown()
        // Lets the drop-down lay out before its first item is selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        search.listSelection = 0
        search.performCompletion()
        // setSelection(2) picks the third duration entry, which the server stores as duration 3.
        find<Spinner>(R.id.required_duration).setSelection(2)
        find<EditText>(R.id.notes).setText("Algebra, chapter 3")
        find<View>(R.id.choose2).performClick()
        // The wait confirms that tapping choose2 put the notes into the model before the order is
        // created.
        Backend.waitFor("the notes") { fragment.model.customer_notes == "Algebra, chapter 3" }
        find<View>(R.id.create_order).performClick()

        Backend.waitFor("the offers sheet waiting") { offersSheet()?.view?.findViewById<TextView>(R.id.title)?.text == main.getString(R.string.please_wait) }
        val time = offersSheet()!!.requireView().findViewById<TextView>(R.id.time)
        // While waiting for offers, the countdown shows minutes and seconds below ten minutes.
        Backend.waitFor("the countdown") { time.text.matches(Regex("0\\d:\\d\\d")) }
        val stored = serverOrder(MainFragment.myCurrentOrder!!.order_id!!)
        // Compares the stored fields in one string: status, NOW type, subject 1, Taif's
        // coordinates, duration 3, the notes, the gender and the predicted address.
        assertEquals("RECEIVING_OFFERS NOW 1 ${taif.latitude} ${taif.longitude} 3 Algebra, chapter 3 male Taif, Makkah Province, Saudi Arabia",
            listOf("status", "type", "subject_id", "latitude", "longitude", "duration", "customer_notes", "gender", "address").joinToString(" ") { stored.getString(it) })
        // past the ten minutes, the countdown rests at 00:00
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        assertEquals("00:00", time.text.toString())
    }

    /**
     * The order and the offer exist before the home opens, so the home must find them when it
     * starts.
     */
    @Test
    fun selectsAnOfferAndFollowsTheComingTeacher() {
        val place = LatLng(28.3835, 36.5662)
        val tariq = teacher(LatLng(28.40, 36.58))
        val id = order(place)
        api.createOffer(id, "40", "See you soon", null, bearer(tariq)).blockingFirst()
        home(place)
        Backend.waitFor("the offer") { offersSheet()?.view?.findViewById<RecyclerView>(R.id.recycler)?.childCount == 1 }
        // Worked through: 40 plus 10 % is 44, and 44 plus 15 % is 50.6, shown as 51.
        val row = offersSheet()!!.requireView().findViewById<RecyclerView>(R.id.recycler).getChildAt(0)
        // bid 40 + the app's 10 % + VAT 15 %, each rounded up
        assertEquals("Tariq 51 SAR", "${row.findViewById<TextView>(R.id.name).text} ${row.findViewById<TextView>(R.id.price).text}")
        row.findViewById<View>(R.id.pick_offer).performClick()

        // Picking the offer closes the sheet and shows the on-the-way section, and the server
        // moves the order to TEACHER_IS_ON_HIS_WAY.
        Backend.waitFor("the teacher on his way") { offersSheet() == null && shown(R.id.on_the_way_section) }
        assertEquals("Tariq", find<TextView>(R.id.teacher_user_name).text.toString())
        assertEquals("TEACHER_IS_ON_HIS_WAY", serverOrder(id).getString("status"))
        // his marker from the socket, the arrival countdown from the route's duration (about 2.3 km at 30 km/h)
        Backend.waitFor("the coming teacher's marker") { fragment.mMarkers.any { it?.title == tariq.user_id && it?.isVisible == true } }
        // 2.3 km at 30 km/h takes about 4.6 minutes, so the display must read between 00:03 and
        // 00:05 minutes.
        Backend.waitFor("the arrival countdown") { find<TextView>(R.id.time_expected).text.matches(Regex("00:0[3-5]:\\d\\d")) }
    }

    /**
     * The teacher has already arrived before the home opens, so the start button must become
     * usable.
     */
    @Test
    fun startsTheLessonAndRatesTheTeacherWhenItEnds() {
        val place = LatLng(26.3592, 43.9818)
        val tariq = teacher(LatLng(26.37, 43.99))
        val id = teacherArrived(tariq, place)
        home(place)
        // The button counts as ready only when it is shown and at full opacity.
        Backend.waitFor("the start button") { shown(R.id.start_lesson) && find<View>(R.id.start_lesson).alpha == 1f }
        find<View>(R.id.start_lesson).performClick()
        // The tap is confirmed in the dialog that asks whether to start the lesson.
        dialogSaying(main.getString(R.string.do_you_want_start_lesson))!!.findViewById<View>(R.id.done).performClick()
        Backend.waitFor("the lesson timer") { shown(R.id.time_display) && find<TextView>(R.id.time).text.startsWith("00:00:") }
        assertEquals("LESSON_STARTED", serverOrder(id).getString("status"))

        api.endOrder(id, bearer(tariq)).blockingFirst()
        // The push the server sent to the student after the teacher ended the lesson must be
        // LESSON_ENDED; it is passed to the messaging service directly.
        val push = Backend.server.lastPush(student.phone)
        assertEquals("LESSON_ENDED", push["notify_type"])
        Robolectric.buildService(FirebaseMessaging::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { push.forEach { (k, v) -> putString(k, v) } }))
        Backend.waitFor("the bill and rating") { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.ratingBar) != null } }
        val bill = ShadowDialog.getShownDialogs().single { it.isShowing && it.findViewById<View>(R.id.ratingBar) != null }
        // The bill shows 51, the same rounded total as for a bid of 40, paid in cash.
        assertEquals("51 ${main.getString(R.string.cash)}", "${bill.findViewById<TextView>(R.id.payment_amount).text} ${bill.findViewById<TextView>(R.id.payment_method).text}")
        bill.findViewById<Spinner>(R.id.rating_spinner).setSelection(2)
        // Selecting the third option makes the fragment record option id 2.
        Backend.waitFor("the option") { fragment.rating_option_id == "2" }
        bill.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        bill.findViewById<View>(R.id.submit).performClick()
        Backend.waitFor("the rating sent") { !bill.isShowing }
        val rated = serverOrder(id)
        // The server must keep rating 4 with option 2.
        assertEquals("4 2", "${rated.getString("service_provider_rating")} ${rated.getString("service_provider_rating_option_id")}")
    }

    /**
     * Without a fix, the subject error and then the address error come first; a scheduled lesson
     * then also needs a time and a date.
     */
    @Test
    fun refusesAnIncompleteOrderAndTellsWhy() {
        home(null)
        createAndExpect(main.getString(R.string.you_have_to_choose_subject))
        chooseSubject("2")
        createAndExpect(main.getString(R.string.you_have_to_choose_address))
        val madinah = LatLng(24.5247, 39.5692)
        locate(madinah)

        find<View>(R.id.schedule).performClick()
        createAndExpect(main.getString(R.string.you_have_to_choose_time))
        find<View>(R.id.time_button).performClick()
        // OK accepts the picker's preset value.
        pickerOk("Timepickerdialog")
        createAndExpect(main.getString(R.string.you_have_to_choose_date))
        find<View>(R.id.date_button).performClick()
        pickerOk("Datepickerdialog")
        // today at this minute is already past: the server's message
        createAndExpect("the_due_date_must_be_in_the_future")

        find<View>(R.id.now).performClick()
        find<View>(R.id.remoteVideo).performClick()
        createAndExpect(main.getString(R.string.Please_choose_a_payment_method))
        find<View>(R.id.attendingTheTeacher).performClick()

        // no teacher of physics near Madinah
        find<View>(R.id.create_order).performClick()
        // No teacher of subject 2 is online near the fix, so a dialog says none is available.
        Backend.waitFor("no teachers") { dialogSaying(main.getString(R.string.no_teachers_available)) != null }

        // a cash lesson elsewhere that the student paid nothing of leaves him owing more than allowed
        val tariq = teacher(LatLng(26.43, 50.10))
        // A bid of 100 on a lesson in another place; the student starts it, the teacher ends it
        // and records 0 as paid.
        val lesson = teacherArrived(tariq, LatLng(26.4207, 50.0888), bid = "100")
        api.startOrder(lesson, bearer(student)).blockingFirst()
        api.endOrder(lesson, bearer(tariq)).blockingFirst()
        api.paidMoney(lesson, "0", token = bearer(tariq)).blockingFirst()
        chooseSubject("2")
        createAndExpect(main.getString(R.string.you_cannot_request_a_lesson_unless_you_pay_your_debt))
    }
}

/** Plays the device's geocoding provider (Robolectric's answers no address): every point lies on [STREET]. */
@Implements(Geocoder::class)
class StreetGeocoder {
    /**
     * Ignores maxResults and returns one English address at the asked point on STREET, so the
     * home's reverse-geocoded address is always STREET.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOf(Address(Locale.ENGLISH).also {
        it.setAddressLine(0, STREET); it.countryName = "Saudi Arabia"; it.latitude = latitude; it.longitude = longitude
    })

    companion object {
        const val STREET = "King Faisal Road"
    }
}
