/*
 * Drives the teacher's home screen end to end under Robolectric. Each test signs a teacher in
 * through Backend, opens the splash screen and follows the intent it starts into HomeActivity. It
 * then acts as the device: it runs the LocationService the app asks for and feeds it GPS fixes.
 * The student's moves go straight through ApiService with the student's bearer token, and the
 * tests poll with Backend.waitFor until HomeFragment's views show the server's answer.
 * HomeFragment's companion fields and the Socket singleton outlive each activity, so close resets
 * them after every test to keep the tests independent of run order.
 */
package com.norsaria.hessati.homeTeacher

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.RemoteMessage
import com.norsaria.hessati.Backend
import com.norsaria.hessati.Events
import com.norsaria.hessati.LocationService
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.Socket
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.fcm.FirebaseMessaging
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.main.homeTeacher.HomeFragment
import com.norsaria.hessati.main.offersList.OffersListActivity
import com.norsaria.hessati.main.profile.ProviderProfileActivity
import com.norsaria.hessati.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The teacher's home from the launcher, against the stand-in server; the student's side is played through the API
 * with the student's token. Each test works in its own town, so the server offers it no other test's order.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTeacherTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Kept as fields so that close can shut the screen. The service is nullable because only tests
     * that go online build it.
     */
    private lateinit var home: HomeActivity
    private lateinit var screen: ActivityController<HomeActivity>
    private var service: ServiceController<LocationService>? = null
    /**
     * single() throws unless exactly one HomeFragment is attached, so every lookup also checks
     * that there is exactly one.
     */
    private val fragment get() = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
    /**
     * Read from the local database on every access. The !! fails unless a user is stored, so this
     * works only after teacherHome.
     */
    private val myPhone get() = DatabaseHelper.getHelper(app).getLocalUser()!!.phone

    /**
     * Grants every location permission, including background, so the app's permission checks pass.
     * It also fixes ANDROID_ID so that the device reads the same in every test.
     */
    @Before
    fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "teacher-device")
    }

    @After
    fun close() {
        // the home is closed, so that its fragment no longer answers the next test's events
        if (::screen.isInitialized) screen.close()
        // The service, socket and companion fields are torn down after the screen closes.
        service?.destroy()
        Socket.staticDisconnect()
        // These companion fields live on after the activity. If they were left set, the next test
        // would start with this test's order and map, and launch's wait for a new map would
        // misjudge.
        HomeFragment.myCurrentOrder = null
        HomeFragment.mMap = null
        HomeFragment.runnableCodeForDescendingTimer = null
    }

    /**
     * requireView throws if the fragment has no view yet.
     */
    private fun <T : View> find(id: Int): T = fragment.requireView().findViewById(id)
    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false.
     */
    private fun shown(id: Int) = find<View>(id).visibility == View.VISIBLE
    /**
     * A fix with 5 m accuracy and the current time, so it reads as fresh and precise.
     */
    private fun fix(at: LatLng) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = at.latitude; longitude = at.longitude; accuracy = 5f; time = System.currentTimeMillis()
    }

    /**
     * A depth-first search of the view tree for a TextView whose text is exactly equal. Leaves
     * that are not TextViews give false.
     */
    private fun View.has(text: String): Boolean = this is TextView && this.text.toString() == text ||
            this is ViewGroup && (0 until childCount).any { getChildAt(it).has(text) }

    /**
     * The newest dialog that is still showing and matches. Dismissed dialogs are skipped, and the
     * result is null when none fits.
     */
    private fun dialog(match: (Dialog) -> Boolean) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && match(it) }
    /**
     * The resource is resolved against home, so the text is in the activity's own language.
     */
    private fun dialogSaying(text: Int) = dialog { it.window!!.decorView.has(home.getString(text)) }
    /**
     * Null when there is no toast or its view is not a TextView.
     */
    private fun toast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    private fun confirm(title: Int) {
        // The dialog is polled first because the !! on the next line would throw if it had not
        // appeared yet.
        Backend.waitFor("the confirmation") { dialogSaying(title) != null }
        dialogSaying(title)!!.findViewById<View>(R.id.done).performClick()
    }

    /** A signed-in teacher of subject 1 living at [at], from the launcher to his home, his own position on the map. */
    private fun teacherHome(at: LatLng) {
        Backend.signIn(app, "service_provider", "Tariq")
        // Subjects ["1"] and the home position are stored on the server. The user it returns is
        // kept as the session, so the local database holds the server's copy, including the token.
        Backend.keepSession(app, ApiService.create().update_account(null, null, null, null, null, null, null, null, listOf("1"),
            null, null, null, null, null, null, null, null, null, null, updating = Backend.text("1"),
            latitude = Backend.text("${at.latitude}"), longitude = Backend.text("${at.longitude}")).blockingFirst().data!!.user!!)
        launch(at)
    }

    /** Opens the app from the launcher to the teacher's home, his own position on the map. */
    private fun launch(at: LatLng) {
        // Captured before launching. The wait below then accepts only a map made by this launch,
        // never one left over from an earlier home.
        val gone = HomeFragment.mMap
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // HomeActivity is built from the very intent the splash started, so it gets whatever
        // extras the splash adds.
        screen = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        home = screen.get()
        Backend.waitFor("the map") { HomeFragment.mMap.let { it != null && it !== gone } }
        // The test requires the map to answer true for the teacher's own position.
        assertTrue(HomeFragment.mMap!!.deliverMyLocation(fix(at)))
    }

    /** Taps the online switch; as the device, runs the service the app starts and hands it a GPS fix at [at]. */
    private fun goOnline(at: LatLng) {
        find<View>(R.id.online2).performClick()
        // The app starts the service asynchronously after the click, so the start is polled.
        Backend.waitFor("the location service to start") { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, started.component?.className)
        // Built from the app's own intent and started with startId 1, as the system would do.
        service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
        // The fix goes to the service's own LocationManager, the one it listens on.
        shadowOf(service!!.get().getSystemService(LocationManager::class.java)).simulateLocation(fix(at))
        // Both the socket connection and the server's knowledge of the phone are needed before a
        // student's order can reach this teacher.
        Backend.waitFor("the socket") { Socket.mSocket?.connected() == true }
        Backend.waitFor("the server to know the teacher") { Backend.server.reachable(myPhone) }
    }

    /** A student orders a lesson of subject 1 next to [at]; answers his token and the order's id. */
    private fun studentOrders(at: LatLng, name: String): Pair<String, String> {
        // Each call registers a new customer. The order is placed 0.01° north and east of the
        // teacher, which the navigation check in arrivesTeachesAndGetsPaid relies on.
        val token = "Bearer ${Backend.register("customer", name).token}"
        val order = ApiService.create().createOrder(NewOrderModel(subject_id = "1", address = "Home",
            latitude = "${at.latitude + 0.01}", longitude = "${at.longitude + 0.01}"), token = token).blockingFirst().data?.order
        // The sheet appearing shows that the order travelled from the server to the teacher's
        // screen.
        Backend.waitFor("the new order sheet") { shown(R.id.new_order) }
        return token to order!!.order_id!!
    }

    /**
     * Reads only the first page of offers, filtered by status (PENDING, SELECTED).
     */
    private fun offers(status: String) =
        ApiService.create().getTeacherOffers("${BaseApi.url}orders/teacher_offers?page=1&status=$status").blockingFirst().data!!.offers!!

    @Test
    fun receivesAnOrderAndSendsAnOffer() {
        // Each test uses its own coordinates.
        val at = LatLng(18.2164, 42.5053)
        teacherHome(at)
        goOnline(at)
        val (_, orderId) = studentOrders(at, "Sara")
        assertEquals("Sara" to orderId, find<TextView>(R.id.customer_user_name).text.toString() to find<TextView>(R.id.order_number).text.toString())
        Backend.waitFor("the student's marker") { fragment.mMarkers.any { it != null } }

        find<View>(R.id.send_offer_button).performClick()
        // The offer dialog is the one that contains offer_button.
        val offer = dialog { it.findViewById<View>(R.id.offer_button) != null }!!
        offer.findViewById<EditText>(R.id.price).setText("40")
        offer.findViewById<EditText>(R.id.note).setText("See you soon")
        // app share 10 % of the subject, then VAT 15 % on top
        Backend.waitFor("the price with the app's share") { offer.findViewById<TextView>(R.id.priceWithoutVat).text.toString() == "44.0 SAR" }
        offer.findViewById<View>(R.id.offer_button).performClick()
        confirm(R.string.send_offer)
        Backend.waitFor("the success dialog") { dialogSaying(R.string.label_success) != null }
        // The spaces around 1 keep a count such as 10 or 21 from matching.
        Backend.waitFor("one pending offer") { shown(R.id.hello_section) && find<TextView>(R.id.hello_message).text.contains(" 1 ") }
        val sent = offers("PENDING").single()
        assertEquals(listOf(orderId, "40", "See you soon"), listOf(sent.order_id, sent.bid, sent.service_provider_notes))
        // The welcome section opens the offers list.
        find<View>(R.id.welcome_section).performClick()
        assertEquals(OffersListActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun refusesBadPricesAndDeclines() {
        val at = LatLng(28.3835, 36.5662)
        teacherHome(at)
        goOnline(at)
        studentOrders(at, "Huda")
        // An empty price and a lone "." are both rejected as incorrect. 25 is below the 30 SAR
        // minimum that the dialog shows. Each rejection must close the dialog and show a toast, so
        // the dialog is reopened on every pass.
        for ((price, message) in listOf("" to R.string.your_price_is_incorrect, "." to R.string.your_price_is_incorrect, "25" to R.string.your_price_should_be_bigger_than_minimum_order)) {
            find<View>(R.id.send_offer_button).performClick()
            val offer = dialog { it.findViewById<View>(R.id.offer_button) != null }!!
            assertEquals("30 SAR", offer.findViewById<TextView>(R.id.minimum).text.toString())
            offer.findViewById<EditText>(R.id.price).setText(price)
            offer.findViewById<View>(R.id.offer_button).performClick()
            Backend.waitFor("the refusal of \"$price\"") { toast() == home.getString(message) && !offer.isShowing }
        }
        // None of the refused prices may have created an offer.
        assertTrue(offers("PENDING").isEmpty())

        find<View>(R.id.decline_button).performClick()
        Backend.waitFor("the order to leave the screen") { !shown(R.id.new_order) && shown(R.id.hello_section) }
        // After declining, the server holds no current order for this teacher.
        assertNull(ApiService.create().hasOrder().blockingFirst().data?.order)
    }

    @Test
    fun arrivesTeachesAndGetsPaid() {
        val at = LatLng(27.5114, 41.7208)
        teacherHome(at)
        goOnline(at)
        val (student, orderId) = studentOrders(at, "Mona")
        // The offer is made through the API rather than the dialog. The student then selects it
        // with the student's token.
        ApiService.create().createOffer(orderId, "40", "", "50.6").blockingFirst()
        ApiService.create().selectOffer(offers("PENDING").single().offer_id, token = student).blockingFirst()
        Backend.waitFor("the way to the student") { shown(R.id.on_way_section) && find<TextView>(R.id.time_expected).text.isNotEmpty() }
        assertEquals("Mona", find<TextView>(R.id.customer_user_name2).text.toString())
        // the push that the offer was chosen, as FCM hands it over
        val push = RemoteMessage.Builder("app").apply { Backend.server.lastPush(myPhone)!!
            .forEach { (k, v) -> addData(k, v) } }.build()
        Robolectric.buildService(FirebaseMessaging::class.java).create().get().onMessageReceived(push)
        Backend.waitFor("the offer-accepted dialog") { dialogSaying(R.string.label_offer_accepted) != null }
        find<View>(R.id.road_to_customer).performClick()
        val navigate = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, navigate.action)
        // The navigation target is the order's position, the teacher's position plus 0.01 on each
        // axis.
        assertTrue(navigate.data.toString().endsWith("daddr=${at.latitude + 0.01},${at.longitude + 0.01}"))

        find<View>(R.id.send_notification).performClick()
        confirm(R.string.arrived_to_location)
        // teacher_arrived must read "1" from the student's side of the server.
        Backend.waitFor("the student to be told") { ApiService.create().hasOrder(student).blockingFirst().data?.order?.teacher_arrived == "1" }
        assertEquals("lesson_has_been_started_successfully", ApiService.create().startOrder(orderId, token = student).blockingFirst().data?.result)
        // A timer starting with "00:" shows that the lesson began under an hour ago.
        Backend.waitFor("the lesson timer") { shown(R.id.lesson_time_section) && find<TextView>(R.id.time).text.startsWith("00:") }

        find<View>(R.id.finish_lesson).performClick()
        confirm(R.string.finish_lesson)
        Backend.waitFor("the amount to take") { shown(R.id.paid_section) && find<TextView>(R.id.payment_amount_take).text.isNotEmpty() }
        // one hour at 40 + app share 4 + VAT 7
        assertEquals("51", find<TextView>(R.id.payment_amount_take).text.toString())
        // Rating 4 and spinner index 1. The wait holds until the spinner's choice has set
        // rating_option_id.
        find<RatingBar>(R.id.bill_rating_bar).rating = 4f
        find<Spinner>(R.id.rating_spinner).setSelection(1)
        Backend.waitFor("the rating option") { fragment.rating_option_id != null }
        find<View>(R.id.confirm).performClick()
        Backend.waitFor("the home to clear") { !shown(R.id.paid_section) && shown(R.id.hello_section) }
        // The server keeps the amount and the rating sent from the bill.
        val done = offers("SELECTED").single().order!!
        assertEquals("51" to "4", done.amount_paid to done.customer_rating)
    }

    /** Back closes the home but leaves the service and its socket up; the home opened again takes the offer. */
    @Test
    fun reopenedAfterBackTakesTheSelectedOffer() {
        val at = LatLng(21.4225, 39.8262)
        teacherHome(at)
        goOnline(at)
        // Back finishes the activity. The full lifecycle is then run down, yet the socket stays
        // connected because the service still runs.
        home.onBackPressed()
        assertTrue(home.isFinishing)
        screen.pause().stop().destroy()
        assertTrue(Socket.mSocket?.connected() == true)
        // launch's gone check makes it wait for the map of the new home.
        launch(at)

        val (student, orderId) = studentOrders(at, "Nada")
        ApiService.create().createOffer(orderId, "40", "", "50.6").blockingFirst()
        ApiService.create().selectOffer(offers("PENDING").single().offer_id, token = student).blockingFirst()
        val push = RemoteMessage.Builder("app").apply { Backend.server.lastPush(myPhone)!!
            .forEach { (k, v) -> addData(k, v) } }.build()
        Robolectric.buildService(FirebaseMessaging::class.java).create().get().onMessageReceived(push)
        Backend.waitFor("the offer-accepted dialog") { dialogSaying(R.string.label_offer_accepted) != null }
        Backend.waitFor("the way to the student") { shown(R.id.on_way_section) }
    }

    @Test
    fun goingOnlineSharesTheLocation() {
        val at = LatLng(17.4933, 44.1277)
        teacherHome(at)
        val shared = mutableListOf<String>()
        // Collects every location the app publishes through Events.
        val moves = Events.eventProviderChangeLocation().subscribe { shared.add(it) }
        assertFalse(find<SwitchCompat>(R.id.online2).isChecked)
        // 0.002° north of home, so a shared fix can be told apart from the stored home address.
        val moved = LatLng(at.latitude + 0.002, at.longitude)
        goOnline(moved)
        assertTrue(find<SwitchCompat>(R.id.online2).isChecked)
        assertEquals("1", ApiService.create().getUserData().blockingFirst().data?.user?.online)
        Backend.waitFor("the fix to be shared") { shared.isNotEmpty() }
        val local = DatabaseHelper.getHelper(app).getLocalUser()!!
        // The local user now holds the fix the service received, not the home address.
        assertEquals(moved.latitude to moved.longitude, local.latLocation to local.longLocation)
        // The token without its "Bearer " prefix must not appear in any log line.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(local.token.substringAfter(' ')) })

        find<View>(R.id.online2).performClick()
        // Switching off stops the service, clears the Socket singleton and sets the server's
        // online flag back to "0".
        Backend.waitFor("the service to stop") { shadowOf(app).nextStoppedService?.component?.className == LocationService::class.java.name }
        assertNull(Socket.mSocket)
        assertFalse(find<SwitchCompat>(R.id.online2).isChecked)
        assertEquals("0", ApiService.create().getUserData().blockingFirst().data?.user?.online)
        moves.dispose()
        // the drawer's user block opens the profile
        home.findViewById<View>(R.id.edit).performClick()
        assertEquals(ProviderProfileActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }
}
