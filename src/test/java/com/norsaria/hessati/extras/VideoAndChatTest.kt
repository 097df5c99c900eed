/*
 * Robolectric tests drive the video lesson and the order chat. The first builds the teacher's
 * home, places a started remote order in HomeFragment's shared myCurrentOrder and checks each
 * option of the call-type dialog: the copied link, screen sharing and the video call. It then
 * repeats the call from the student's side and checks the call screen's running clock. The second
 * creates an online teacher with a live socket, has the student order and the teacher's offer be
 * taken through the API, and checks that both homes open the same chat thread and that the
 * teacher's message arrives as a notification opening it. The fragments' companion fields and the
 * sockets outlive a test, so done() resets them.
 */
package com.norsaria.hessati.extras

import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import co.omarhaj.core.interfaces.ThreadType
import co.omarhaj.core.session.ChatSDK
import co.omarhaj.ui.chat.ChatActivity
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.norsaria.hessati.Backend
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.fcm.FirebaseMessaging
import com.norsaria.hessati.main.homeClient.CallTypeClickListener
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeClient.MainFragment
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.main.homeTeacher.HomeFragment
import com.norsaria.twilio.video.quickstart.kotlin.ScreenCapturerActivity
import com.orhanobut.hawk.Hawk
import com.twilio.video.quickstart.kotlin.VideoActivity
import io.socket.client.IO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The video lesson screens started from the call-type dialog, and the order's chat room opened from both homes. */
@RunWith(RobolectricTestRunner::class)
class VideoAndChatTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Sockets opened by onlineTeacher; they are disconnected after each test.
     */
    private val sockets = mutableListOf<io.socket.client.Socket>()

    @Before
    fun device() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // a fresh device: nobody is signed in to the chat yet
        try {
            // logout throws IllegalStateException while the chat SDK is not started yet; that case
            // is ignored because there is then nobody to sign out.
            ChatSDK.auth().logout().blockingAwait()
        } catch (notStarted: IllegalStateException) {
        }
    }

    @After
    fun done() {
        sockets.forEach { it.disconnect() }
        // myCurrentOrder lives in the fragments' companions and survives the activities, so it is
        // cleared for the next test.
        HomeFragment.myCurrentOrder = null
        MainFragment.myCurrentOrder = null
    }

    /**
     * Waits until none of the dialogs shown after the first since ones is still showing; since
     * lets a caller ignore dialogs left from an earlier screen.
     */
    private fun settled(since: Int = 0) =
        Backend.waitFor("the screen to settle") { ShadowDialog.getShownDialogs().drop(since).none { it.isShowing } }

    /**
     * Looks for id in every showing dialog and returns the view from the last dialog that has it;
     * last throws when none does.
     */
    private fun dialogView(id: Int) = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.findViewById<View>(id) }.last()

    /**
     * Turns an H:M:S clock into seconds, for example 1:02:03 gives 3600 + 120 + 3 = 3723.
     */
    private fun seconds(clock: TextView) = clock.text.split(":").map { it.toInt() }.let { (h, m, s) -> h * 3600 + m * 60 + s }

    /** A teacher of subject 1, online, whose app's socket tells the server where he is (as LocationService does). */
    private fun onlineTeacher(): UpdateAccountResult.Data.User {
        val teacher = Backend.register("service_provider", "Teacher")
        val auth = "Bearer ${teacher.token}"
        // Only the subject list, holding id 1, and the updating flag are sent; every other field
        // is null.
        ApiService.create().update_account(null, null, null, null, null, null, null, null, listOf("1"), null, null, null,
            null, null, null, null, null, null, null, updating = Backend.text("1"), authorization = auth).blockingFirst()
        ApiService.create().toggleOnline(auth).blockingFirst()
        // The latch opens when the server answers with store_status, which shows it has recorded
        // the teacher's position; await gives up after ten seconds and the assertion then fails.
        val known = CountDownLatch(1)
        val socket = IO.socket(BaseApi.socketUrl).apply { on("store_status") { known.countDown() }; connect() }
        sockets += socket
        socket.emit("send_user_info", JSONObject().put("token", auth).put("latitude", "24.7136").put("longitude", "46.6753"))
        assertTrue(known.await(10, TimeUnit.SECONDS))
        return teacher
    }

    /**
     * The teacher's clock is timeHome with time hidden, and the student's side swaps the two.
     */
    @Test
    fun callScreenClockRunsFromTheLessonStart() {
        val teacher = Backend.signIn(app, "service_provider")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The home must hold exactly one HomeFragment.
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        settled()
        // The lesson started 3,723,000 ms ago, that is 1 h 2 min 3 s, written in the yyyy-MM-dd
        // HH:mm:ss form of the order's timestamp field.
        val start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date(System.currentTimeMillis() - 3723000))
        // A remote order in LESSON_STARTED with a room id and one access token for each side; the
        // fragment reads it from the shared companion field.
        HomeFragment.myCurrentOrder = Gson().fromJson("""{"order_id":"41","status":"LESSON_STARTED","is_remote":"1",
            "room_sid":"RM41","twilio_video_access_token":"student-key","twilio_video_access_token_s":"teacher-key",
            "start_lesson_timestamp":"$start"}""", HasOrderResult.Data.Order::class.java)
        // orderProcess is called directly because this order never came from the server.
        fragment.orderProcess()
        settled()

        // button2_new opens the call-type dialog, and it is pressed again before each option.
        fragment.button2_new!!.performClick()
        dialogView(R.id.btn_dct_copy_link).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied link is built from the API base URL, the room id and the teacher's own token.
        assertEquals("${BaseApi.url}video/authenticate/RM41?token=${teacher.token}", clip)

        fragment.button2_new!!.performClick()
        dialogView(R.id.shareScreen).performClick()
        assertEquals(ScreenCapturerActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        fragment.button2_new!!.performClick()
        dialogView(R.id.videoCall).performClick()
        val call = shadowOf(home).nextStartedActivity
        // The teacher's call carries teacher-key, the value of twilio_video_access_token_s.
        assertEquals("teacher-key", call.getStringExtra("twilio_video_access_token "))

        assertRunsFromTheStart(call, R.id.timeHome, R.id.time)

        // the student's side of the same lesson
        Backend.signIn(app, "customer")
        // Dialogs shown so far are counted, so settled waits only on dialogs that the student's
        // home opens.
        val shown = ShadowDialog.getShownDialogs().size
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val studentHome = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        settled(shown)
        // The student's home is given the same order object the teacher's home used.
        MainFragment.myCurrentOrder = HomeFragment.myCurrentOrder
        // The listener is invoked directly with the fragment's button instead of a tap.
        CallTypeClickListener(studentHome).onClick(studentHome.button2_new)
        dialogView(R.id.videoCall).performClick()
        val studentCall = shadowOf(main).nextStartedActivity
        assertEquals("student-key", studentCall.getStringExtra("twilio_video_access_token "))
        assertRunsFromTheStart(studentCall, R.id.time, R.id.timeHome)
    }

    /** The call screen shows the room and a clock counting from the lesson start (1:02:03 ago), which stops when left. */
    private fun assertRunsFromTheStart(call: Intent, clockId: Int, hiddenId: Int) {
        // Both sides must start VideoActivity; the call screen is then built from that same
        // intent.
        assertEquals(VideoActivity::class.java.name, call.component?.className)
        val screen = Robolectric.buildActivity(VideoActivity::class.java, call).setup()
        val clock = screen.get().findViewById<TextView>(clockId)
        assertEquals("RM41", screen.get().findViewById<TextView>(R.id.room).text.toString())
        assertEquals(View.GONE, screen.get().findViewById<View>(hiddenId).visibility)
        val first = seconds(clock)
        // The first reading must lie between 3723 and 3783 seconds, which allows up to a minute
        // between making the order and reading the clock.
        assertTrue("$first", first in 3723..3783)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds of looper time must move the clock by exactly three.
        assertEquals(first + 3, seconds(clock))
        // After pause and stop, further looper time must leave the clock where it was.
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(first + 3, seconds(clock))
    }

    /**
     * The student's chat account is recognised by an email built from the user id, and the order's
     * chat thread is named after the order id.
     */
    @Test
    fun bothSidesOpenTheOrdersRoom() {
        val teacher = onlineTeacher()
        val student = Backend.signIn(app, "customer", "Student")
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = first.get()
        Backend.waitFor("the student's chat sign-in") { ChatSDK.core().currentUserModel()?.email == "${student.user_id}@chat.example" }
        settled()
        // The order form's model is filled directly instead of through its pickers.
        val form = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single().model
        form.subject_id = "1"
        form.address = "Riyadh"
        form.latitude = "24.7136"
        form.longitude = "46.6753"
        main.findViewById<View>(R.id.create_order).performClick()
        // Done once the order has an id and a public chat thread carries that id as its name.
        Backend.waitFor("the order's room") {
            val id = MainFragment.myCurrentOrder?.order_id
            id != null && ChatSDK.thread().getThreads(ThreadType.Public).any { it.name == id }
        }
        val orderId = MainFragment.myCurrentOrder!!.order_id!!

        // the teacher offers, the student takes the offer
        val api = ApiService.create()
        // The teacher bids with his own token; selectOffer is sent with no explicit token.
        assertEquals("success", api.createOffer(orderId, "50", "", "", token = "Bearer ${teacher.token}").blockingFirst().message)
        assertEquals("success", api.selectOffer(api.getOffers(orderId).blockingFirst().data?.offers?.single()?.offer_id).blockingFirst().message)

        // The first home is destroyed and a second one built, which has to find the order in its
        // new status.
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        val onTheWay = second.get()
        Backend.waitFor("the teacher on his way") { MainFragment.myCurrentOrder?.status == "TEACHER_IS_ON_HIS_WAY" }
        settled()
        onTheWay.findViewById<View>(R.id.massage_button).performClick()
        // The room is read from the application's shadow, not the activity's.
        val studentRoom = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, studentRoom.component?.className)
        // The thread's id travels in the thread-entity-id extra and must belong to the public
        // thread named after the order.
        val roomId = studentRoom.getStringExtra("thread-entity-id")
        assertEquals(orderId, ChatSDK.thread().getThreads(ThreadType.Public).single { it.entityID == roomId }.name)
        // Opening the room stores its id under RoomId and the order id under OrderId in Hawk.
        assertEquals(roomId, Hawk.get<String>("RoomId"))
        assertEquals(orderId, Hawk.get<String>("OrderId"))

        // the teacher's phone: his own chat account, the same room
        second.pause().stop().destroy()
        // The chat is signed out and RoomId deleted, so the teacher's home must sign in to the
        // chat and find the room by itself.
        ChatSDK.auth().logout().blockingAwait()
        Hawk.delete("RoomId")
        // keepSession stores the teacher's session so that the next home opens as his.
        Backend.keepSession(app, teacher)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        Backend.waitFor("the teacher's chat sign-in") { ChatSDK.core().currentUserModel()?.email == "${teacher.user_id}@chat.example" }
        Backend.waitFor("the teacher on his way") { HomeFragment.myCurrentOrder?.status == "TEACHER_IS_ON_HIS_WAY" }
        settled()
        home.findViewById<View>(R.id.chat).performClick()
        val teacherRoom = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, teacherRoom.component?.className)
        assertEquals(roomId, teacherRoom.getStringExtra("thread-entity-id"))
        assertEquals(roomId, Hawk.get<String>("RoomId"))

        // his message reaches the student as a push that opens the room
        assertEquals("success", ApiService.create().sendNotification("See you soon").blockingFirst().message)
        // The data of the last push the server sent to the student's phone is copied into a
        // RemoteMessage.
        val push = RemoteMessage.Builder("device").apply { Backend.server.lastPush(student.phone!!)!!.forEach { (k, v) -> addData(k, v) } }.build()
        // The messaging service is created and given the message directly.
        Robolectric.buildService(FirebaseMessaging::class.java).create().get().onMessageReceived(push)
        // The notification is looked up under id 1212, and its content intent must open the same
        // room.
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1212)
        val open = shadowOf(note.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, open.component?.className)
        assertEquals(roomId, open.getStringExtra("thread-entity-id"))
    }
}
