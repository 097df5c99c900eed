package com.norsaria.hessati.homeClient

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/**
 * The student's home from the launcher, against the stand-in server; the teacher's side is played through the API
 * with the teacher's token and his phone's socket. Each test works in its own town, away from other tests' teachers.
 */
@RunWith(RobolectricTestRunner::class)
class StudentHomeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val api get() = ApiService.create()
    private val sockets = mutableListOf<io.socket.client.Socket>()
    private lateinit var student: UpdateAccountResult.Data.User
    private lateinit var main: MainActivity
    private val fragment get() = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()

    @Before
    fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "student-device")
        // The host's connectivity state, which a network receiver gets as soon as it is registered
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @After
    fun close() {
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
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString() ?: (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()
    private fun View.has(text: String): Boolean = this is TextView && this.text.toString() == text ||
            this is ViewGroup && (0 until childCount).any { getChildAt(it).has(text) }
    private fun dialogSaying(text: String) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window!!.decorView.has(text) }
    private fun offersSheet() = main.supportFragmentManager.fragments.filterIsInstance<OffersSheets>().singleOrNull()

    /** A teacher of [subject] online at [at], his phone's socket there. */
    private fun teacher(at: LatLng, subject: String = "1", name: String = "Tariq"): UpdateAccountResult.Data.User {
        val t = Backend.register("service_provider", name)
        api.update_account(null, null, null, null, null, null, null, null, listOf(subject), null, null, null, null, null, null, null,
            null, null, null, updating = Backend.text("1"), latitude = Backend.text("${at.latitude}"),
            longitude = Backend.text("${at.longitude}"), authorization = bearer(t)).blockingFirst()
        api.toggleOnline(bearer(t)).blockingFirst()
        var known = false
        sockets += IO.socket(BaseApi.socketUrl, IO.Options()).apply {
            on("store_status") { known = true }
            on(io.socket.client.Socket.EVENT_CONNECT) {
                emit("send_user_info", "{\"token\":\"${t.token}\",\"latitude\":\"${at.latitude}\",\"longitude\":\"${at.longitude}\"}")
            }
            connect()
        }
        Backend.waitFor("the teacher's socket") { known }
        return t
    }

    /** A signed-in student from the launcher to his home; the device's fix at [at] and its address [street]. */
    private fun home(at: LatLng, street: String = "King Faisal Road") {
        student = Backend.signIn(app, "customer", "Sara")
        Shadow.extract<ShadowGeocoder>(Geocoder(app)).setFromLocation(listOf(Address(Locale.ENGLISH).apply {
            setAddressLine(0, street); locality = "Town"; latitude = at.latitude; longitude = at.longitude
        }))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        Backend.waitFor("the map") { MainFragment.mMap != null }
        assertEquals(true, MainFragment.mMap!!.deliverMyLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = at.latitude; longitude = at.longitude; accuracy = 5f; time = System.currentTimeMillis()
        }))
        Backend.waitFor("the user's marker") { fragment.mMarker?.position == at }
    }

    private fun order(at: LatLng, subject: String = "1") = api.createOrder(NewOrderModel(subject_id = subject, address = "Home",
        latitude = "${at.latitude}", longitude = "${at.longitude}"), bearer(student)).blockingFirst().data!!.order!!.order_id!!

    /** The order as the server keeps it, every field. */
    private fun serverOrder(id: String) = JSONObject(OkHttpClient().newCall(Request.Builder().url("${BaseApi.url}orders?order_id=$id")
        .header("Authorization", bearer(student)).build()).execute().body()!!.string()).getJSONObject("data").getJSONArray("orders").getJSONObject(0)

    @Test
    fun ordersALessonNowAndWaitsForOffers() {
        val taif = LatLng(21.2703, 40.4158)
        teacher(LatLng(21.28, 40.42))
        home(LatLng(21.30, 40.45))
        assertEquals("Sara", main.findViewById<TextView>(R.id.user_name).text.toString())

        find<View>(R.id.subject_section).performClick()
        val sheet = { main.supportFragmentManager.fragments.filterIsInstance<SubjectSheet>().single() }
        Backend.waitFor("the subjects") { sheet().requireView().findViewById<RecyclerView>(R.id.recycler).childCount > 0 }
        val rows = sheet().requireView().findViewById<RecyclerView>(R.id.recycler)
        (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.subject_check) }.first { it.text.endsWith("/Mathematics") }.performClick()
        Backend.waitFor("the subject") { find<TextView>(R.id.subject_choose).text.endsWith("/Mathematics") }

        val search = find<AutoCompleteTextView>(R.id.searchAddress)
        search.requestFocus()
        search.setText("Taif")
        Backend.waitFor("the predictions") { search.isPopupShowing }
        search.listSelection = 0
        search.performCompletion()
        find<Spinner>(R.id.required_duration).setSelection(2)
        find<EditText>(R.id.notes).setText("Algebra, chapter 3")
        find<View>(R.id.choose3).performClick()
        Backend.waitFor("the notes") { fragment.model.customer_notes == "Algebra, chapter 3" }
        find<View>(R.id.create_order).performClick()

        Backend.waitFor("the offers sheet waiting") { offersSheet()?.view?.findViewById<TextView>(R.id.title)?.text == main.getString(R.string.please_wait) }
        val time = offersSheet()!!.requireView().findViewById<TextView>(R.id.time)
        Backend.waitFor("the countdown") { time.text.matches(Regex("0\\d:\\d\\d")) }
        val stored = serverOrder(MainFragment.myCurrentOrder!!.order_id!!)
        assertEquals("RECEIVING_OFFERS NOW 1 ${taif.latitude} ${taif.longitude} 3 Algebra, chapter 3 female King Faisal Road",
            listOf("status", "type", "subject_id", "latitude", "longitude", "duration", "customer_notes", "gender", "address").joinToString(" ") { stored.getString(it) })
    }
}
