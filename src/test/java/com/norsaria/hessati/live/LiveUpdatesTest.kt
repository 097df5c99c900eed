/*
 * Drives the app's live paths end to end under Robolectric: the other parties act through
 * ApiService calls and their own socket.io connections, and the test watches what reaches this
 * device's screens, notifications and Events streams. Each test first sets up a role.
 * teacherDevice starts LocationService and feeds it GPS fixes, while studentHome opens
 * MainActivity from the splash and hands the map a location. push then replays the server's last
 * push into the messaging service. The socket singletons and the fragments' static map fields are
 * shared across tests, so close() resets them after every test.
 */
package com.norsaria.hessati.live

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.gson.Gson
import com.norsaria.hessati.Backend
import com.norsaria.hessati.Events
import com.norsaria.hessati.LocationService
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.Socket
import com.norsaria.hessati.api.SocketClient
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.NodeOrder
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.fcm.FirebaseMessaging
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeClient.MainFragment
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.main.homeTeacher.HomeFragment
import com.norsaria.hessati.main.notificationList.NotificationListActivity
import com.norsaria.hessati.splash.SplashActivity
import com.norsaria.hessati.utils.getUser
import com.orhanobut.hawk.Hawk
import io.socket.client.IO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.time.Duration
import com.google.firebase.messaging.FirebaseMessaging as Fcm

/**
 * Socket events and pushes reaching the screens through EventsBroadcastReceiver and Events. The device is a teacher
 * (LocationService → MyLocationListener → Socket) or a student (MainFragment's NetworkStateReceiver → SocketClient);
 * the other parties are played through the API and their own sockets, FCM by handing the server's push to the app's
 * service. Each test works in its own town with subject 5.
 */
@RunWith(RobolectricTestRunner::class)
class LiveUpdatesTest {
    /**
     * These are getters, so every use gets the current test's application and a fresh ApiService.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val api get() = ApiService.create()
    /**
     * Sockets of the other teachers' phones; they are closed in close(), and one test closes them
     * earlier to make a teacher disappear.
     */
    private val phones = mutableListOf<io.socket.client.Socket>()
    /**
     * Only teacherDevice sets this, so it stays null in the student tests; that is why close()
     * uses a safe call.
     */
    private var service: ServiceController<LocationService>? = null
    /**
     * openHome or the notification-tap test assigns this, and it must be set before orderShown
     * reads it.
     */
    private lateinit var home: HomeActivity

    @Before
    fun device() {
        // Grants location permissions, background access included, before any screen or the
        // location service asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Pins the device id that the app reads from Settings.Secure.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "live-device")
    }

    @After
    fun close() {
        phones.forEach { it.close() }
        service?.destroy()
        // The static Socket and SocketClient singletons outlive a test. If they stayed connected,
        // or the static maps stayed set, the next test's waits on mMap or a connected socket would
        // pass at once on stale objects.
        Socket.staticDisconnect()
        SocketClient.mSocket?.apply { off(); disconnect() }
        SocketClient.mSocket = null
        HomeFragment.mMap = null
        MainFragment.mMap = null
    }

    /**
     * Builds the Authorization header value that the API calls take.
     */
    private fun bearer(user: UpdateAccountResult.Data.User) = "Bearer ${user.token}"
    /**
     * The fix carries both a wall-clock time and an elapsed-realtime stamp with 5 m accuracy, so
     * it counts as fresh whichever clock the receiver compares.
     */
    private fun fix(at: LatLng) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = at.latitude; longitude = at.longitude; accuracy = 5f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** A teacher of subject 5 living at [at], online on the server. */
    private fun teacher(at: LatLng, name: String, token: String = bearer(Backend.register("service_provider", name))) =
        api.update_account(null, null, null, null, null, null, null, null, listOf("5"), null, null, null, null, null, null,
            null, null, null, null, updating = Backend.text("1"), latitude = Backend.text("${at.latitude}"),
            longitude = Backend.text("${at.longitude}"), authorization = token).blockingFirst().data!!.user!!
            .also { api.toggleOnline(token).blockingFirst() }

    /** Another teacher, his phone's socket at [at]. */
    private fun teacherNearby(at: LatLng, name: String) = teacher(at, name).also { t ->
        val phone = IO.socket(BaseApi.socketUrl, IO.Options())
        // Set by the server's store_status answer to send_user_info. The waitFor below blocks on
        // it, so orders made afterwards can reach this phone.
        var known = false
        phone.on("store_status") { known = true }
        // send_user_info is emitted on every connect, so a reconnect registers the phone again
        // with the same token and position.
        phone.on(io.socket.client.Socket.EVENT_CONNECT) {
            phone.emit("send_user_info", "{\"token\":\"${t.token}\",\"latitude\":\"${at.latitude}\",\"longitude\":\"${at.longitude}\"}")
        }
        // connect() returns the same socket, which is kept so it can be closed later.
        phones += phone.connect()
        Backend.waitFor("$name's socket") { known }
    }

    /** This device is a teacher at [at]; as the host, runs his LocationService and hands it a GPS fix. */
    private fun teacherDevice(at: LatLng): UpdateAccountResult.Data.User {
        // Signs in as a teacher in the app's storage; the token is then read back from Hawk, so
        // the same account is updated.
        Backend.signIn(app, "service_provider", "Tariq")
        // online is set locally because the returned user is the one update_account sent back
        // before toggleOnline ran.
        val me = teacher(at, "", Hawk.get("Token")).apply { online = "1" }
        Backend.keepSession(app, me)
        // Creating the service registers its location listener; move can deliver fixes through the
        // shadow LocationManager only after that.
        service = Robolectric.buildService(LocationService::class.java).create()
        move(at)
        // Both conditions must hold: the app's Socket is connected and the server reports this
        // phone reachable, which means the first fix has travelled from the listener to the
        // server.
        Backend.waitFor("the teacher's socket") { Socket.mSocket?.connected() == true && Backend.server.reachable(me.phone!!) }
        return me
    }

    /**
     * Uses the service's own LocationManager, so the simulated fix reaches the listener that the
     * service registered.
     */
    private fun move(at: LatLng) = shadowOf(service!!.get().getSystemService(LocationManager::class.java)).simulateLocation(fix(at))

    private fun openHome() {
        // Launches the splash and follows the intent it starts, so HomeActivity receives whatever
        // the splash hands on.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    /**
     * A visible new_order view is the home's sign of an incoming order; if the view is missing,
     * the order counts as not shown.
     */
    private fun orderShown() = home.findViewById<View>(R.id.new_order)?.visibility == View.VISIBLE

    /** This device is a student at [at] with his home open; the host's connectivity broadcast is sticky. */
    private fun studentHome(at: LatLng): MainFragment {
        Backend.signIn(app, "customer", "Sara")
        // The broadcast is sticky, so the fragment's receiver still gets it when it registers
        // later, and it then opens SocketClient.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // The map arrives asynchronously, so the location can only be delivered once
        // MainFragment.mMap exists.
        Backend.waitFor("the map") { MainFragment.mMap != null }
        MainFragment.mMap!!.deliverMyLocation(fix(at))
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        // The global SocketClient must be connected and the fragment must hold its own reference
        // before any order is made.
        Backend.waitFor("the student's socket") { SocketClient.mSocket?.connected() == true && fragment.mSocket != null }
        return fragment
    }

    /**
     * The order is placed 0.01° of latitude (about 1.1 km) north of [at], close to any teacher at
     * [at]; without a token argument it is placed by the signed-in user.
     */
    private fun order(at: LatLng, token: String = Hawk.get("Token")) = api.createOrder(NewOrderModel(subject_id = "5",
        address = "Home", latitude = "${at.latitude + 0.01}", longitude = "${at.longitude}"), token).blockingFirst().data!!.order!!.order_id!!

    /** As FCM, hands the server's last push for [phone] (of [type]) to the app's service. */
    private fun push(phone: String, type: String) {
        // The type is asserted first, so a push of another type cannot pass as the expected one.
        val data = Backend.server.lastPush(phone)!!
        assertEquals(type, data["notify_type"])
        // Each pair of the push's data becomes an extra on a MESSAGING_EVENT intent, the form in
        // which a Firebase messaging service receives a message; startCommand then runs the app's
        // handler.
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        Robolectric.buildService(FirebaseMessaging::class.java, intent).create().startCommand(0, 1)
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * The notification id is the order id parsed as an Int, so an order id that is not a number
     * throws here.
     */
    private fun notification(id: String): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id.toInt())
    /**
     * Depth-first search for a TextView holding exactly [text] anywhere under this view.
     */
    private fun View.has(text: String): Boolean = this is TextView && this.text.toString() == text ||
            this is android.view.ViewGroup && (0 until childCount).any { getChildAt(it).has(text) }
    /**
     * The newest dialog that is still showing and contains [text]; older entries in the shadow
     * list are skipped.
     */
    private fun dialogSaying(text: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window!!.decorView.has(text) }
    private fun toast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    @Test
    fun newOrderRingsTheTeacherAndItsTapOpensTheOrder() {
        val at = LatLng(26.4207, 50.0888)
        val me = teacherDevice(at)
        // the host hands over this device's push token: it is stored on the server
        val token = Fcm.getInstance().token.result
        Robolectric.buildService(FirebaseMessaging::class.java, Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
            .putExtra("token", token)).create().startCommand(0, 1)
        Backend.waitFor("the token on the server") { Backend.server.fcmToken(me.phone!!) == token }

        val created = mutableListOf<String>()
        // Collects Events' order-created payloads until it is disposed. single() below then
        // requires exactly one such event during the wait.
        val subscription = Events.eventOrderCreated().subscribe { created.add(it) }
        val orderId = order(at, bearer(Backend.register("customer", "Huda")))
        Backend.waitFor("the new-order notification") { notification(orderId) != null && created.isNotEmpty() }
        subscription.dispose()
        // The event's payload is NodeOrder JSON, and its numeric id must equal the API's string
        // order id.
        assertEquals(orderId.toInt(), Gson().fromJson(created.single(), NodeOrder::class.java).id)
        val note = notification(orderId)!!
        // The channel must have high importance, which on Android lets the notification make a
        // sound and appear as a heads-up.
        assertEquals("hessati_channel_1", note.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(note.channelId).importance)

        // Replays the tap by starting SplashActivity with the notification's saved content intent;
        // the splash must then route to HomeActivity with the order.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(note.contentIntent).savedIntent).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        Backend.waitFor("the order on the teacher's home") {
            orderShown() && home.findViewById<TextView>(R.id.order_number).text.toString() == orderId
        }
    }

    @Test
    fun studentMapFollowsTheTeachersAndIsToldWhenNoneIsLeft() {
        val at = LatLng(26.3592, 43.9818)
        val teacher = teacherNearby(at, "Omar")
        val fragment = studentHome(at)
        // Titles of the visible markers; each title is compared with a teacher's user_id.
        fun onMap() = fragment.mMarkers.filter { it?.isVisible == true }.map { it!!.title }
        Backend.waitFor("the teacher on the map") { onMap() == listOf(teacher.user_id) }
        // Closing the other phone's socket is the only thing that makes the teacher leave, so the
        // map has to drop the marker without a reload.
        phones.forEach { it.close() }
        Backend.waitFor("the teacher to leave the map") { onMap().isEmpty() }
        // An order with no teacher left nearby must end in the no-teachers toast on the student's
        // screen.
        order(at)
        Backend.waitFor("no teachers") { toast() == fragment.getString(R.string.there_are_no_teachers_now) }
    }

    @Test
    fun offerApprovedForAnotherTeacherTakesTheOrderAway() {
        val at = LatLng(25.3830, 49.5860)
        teacherDevice(at)
        openHome()
        val other = teacherNearby(at, "Omar")
        val student = Backend.register("customer", "Reem")
        val orderId = order(at, bearer(student))
        Backend.waitFor("the order on the teacher's home") { orderShown() && notification(orderId) != null }
        // Another teacher offers and the student approves that single offer. That approval must
        // clear both the order view and the notification on this device.
        api.createOffer(orderId, "40", "", null, bearer(other)).blockingFirst()
        api.selectOffer(api.getOffers(orderId, bearer(student)).blockingFirst().data!!.offers!!.single().offer_id, bearer(student)).blockingFirst()
        Backend.waitFor("the order to go") { !orderShown() && notification(orderId) == null }
    }

    @Test
    fun lessonEndedAsksTheStudentToPayAndRate() {
        val at = LatLng(29.9697, 40.2064)
        val teacher = teacherNearby(at, "Khalid")
        studentHome(at)
        val orderId = order(at)
        api.createOffer(orderId, "40", "", null, bearer(teacher)).blockingFirst()
        api.selectOffer(api.getOffers(orderId).blockingFirst().data!!.offers!!.single().offer_id).blockingFirst()
        api.sendNotificationArrive(orderId, bearer(teacher)).blockingFirst()
        api.startOrder(orderId).blockingFirst()
        api.endOrder(orderId, bearer(teacher)).blockingFirst()

        // The LESSON_ENDED push is addressed to the signed-in student's phone.
        push(getUser()!!.phone!!, "LESSON_ENDED")
        Backend.waitFor("the bill to rate") {
            // The bill to rate is recognised as a showing dialog whose order_id view holds this
            // order's id.
            ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(R.id.order_id)?.text.toString() == orderId }
        }
        // Exactly one notification carries SHOWBILL, and its intent must open MainActivity with
        // this order id.
        val bill = notifications().map { shadowOf(it.contentIntent).savedIntent }.single { it.hasExtra("SHOWBILL") }
        assertEquals(MainActivity::class.java.name to orderId, bill.component?.className to bill.getStringExtra("SHOWBILL"))
    }

    @Test
    fun orderCanceledIsShownOnTheScreenInFront() {
        val at = LatLng(27.0046, 49.6460)
        val me = teacherDevice(at)
        openHome()
        val student = Backend.register("customer", "Mona")
        val orderId = order(at, bearer(student))
        Backend.waitFor("the order on the teacher's home") { orderShown() }
        api.createOffer(orderId, "40", "", null).blockingFirst()
        // Started after the order is shown, so this screen is in front when the cancel push
        // arrives.
        val front = Robolectric.buildActivity(NotificationListActivity::class.java).setup().get()
        api.suspendOrder(orderId, null, "", bearer(student)).blockingFirst()

        push(me.phone!!, "ORDER_WAS_CANCELED")
        val text = front.getString(R.string.canceled_order_id, orderId)
        Backend.waitFor("the canceled-order dialog") { dialogSaying(text) != null }
        // Walks the dialog's context through ContextWrapper base contexts to the first Activity.
        // That Activity must be the front screen, not the home underneath it.
        assertSame(front, generateSequence(dialogSaying(text)!!.context) { (it as? ContextWrapper)?.baseContext }.first { it is Activity })
    }

    @Test
    fun removedAccountIsSignedOutByTheSocket() {
        val at = LatLng(28.4328, 45.9708)
        teacherDevice(at)
        val exits = mutableListOf<Int>()
        // System.exit is refused and recorded while the looper runs the sign-out
        System.setSecurityManager(object : SecurityManager() {
            // Permission checks are no-ops, so installing this manager intercepts nothing but
            // exit.
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            // Records the status and throws, so System.exit cannot end the test JVM; the exception
            // surfaces in the looper, where runCatching below absorbs it.
            override fun checkExit(status: Int) {
                exits.add(status)
                throw SecurityException("exit $status")
            }
        })
        try {
            api.removeAccount().blockingFirst()
            // the next fix reaches the server with a token it no longer knows: store_status 0 (the device keeps
            // sending fixes, a few seconds apart, until the answer comes)
            for (step in 1..3) {
                if (exits.isNotEmpty()) break
                // Advancing the main looper's clock by 5 s lets the app's delayed work run before
                // the next fix is sent.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
                move(LatLng(at.latitude + 0.001 * step, at.longitude))
                // Gives each step up to 7 s of real time, polled every 20 ms, so three steps wait
                // up to 21 s in all.
                val end = System.currentTimeMillis() + 7000
                while (exits.isEmpty() && System.currentTimeMillis() < end) {
                    runCatching { shadowOf(Looper.getMainLooper()).idle() }
                    Thread.sleep(20)
                }
            }
            // Disconnecting first and then idling drains whatever the socket had already posted to
            // the looper.
            Socket.staticDisconnect()
            repeat(10) { runCatching { shadowOf(Looper.getMainLooper()).idle() } }
            // Only status 0 may have been requested, however many times exit was called.
            assertEquals(setOf(0), exits.toSet())
            assertEquals(app.getString(R.string.token_invalid), toast())
            // The sign-out must also stop LocationService.
            assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
            // The stored user is gone, so the next splash routes to AccountActivity.
            assertNull(getUser())
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            assertEquals(AccountActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        } finally {
            // The finally block always restores the default, so later tests can exit normally.
            System.setSecurityManager(null)
        }
    }
}
