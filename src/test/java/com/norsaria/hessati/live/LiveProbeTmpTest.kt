package com.norsaria.hessati.live

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.provider.Settings
import com.norsaria.hessati.Backend
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.SocketClient
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeClient.MainFragment
import com.norsaria.hessati.splash.SplashActivity
import io.socket.client.IO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LiveProbeTmpTest {
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
    }
    @Test
    fun probe() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "student-device")
        val t = Backend.register("service_provider", "Tariq")
        ApiService.create().update_account(null, null, null, null, null, null, null, null, listOf("5"), null, null, null, null,
            null, null, null, null, null, null, updating = Backend.text("1"), latitude = Backend.text("26.4207"),
            longitude = Backend.text("50.0888"), authorization = "Bearer ${t.token}").blockingFirst()
        ApiService.create().toggleOnline("Bearer ${t.token}").blockingFirst()
        val ts = IO.socket(BaseApi.socketUrl, IO.Options())
        ts.on(io.socket.client.Socket.EVENT_CONNECT) { ts.emit("send_user_info", "{\"token\":\"${t.token}\",\"latitude\":\"26.4207\",\"longitude\":\"50.0888\"}") }
        ts.connect()
        Backend.signIn(app, "customer", "Sara")
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        Backend.waitFor("map") { MainFragment.mMap != null }
        ShadowLog.stream = System.out
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        println("PROBE deliver " + MainFragment.mMap!!.deliverMyLocation(fix(26.4210, 50.0890)))
        Backend.waitFor("socket", 20000) { SocketClient.mSocket?.connected() == true && fragment.mSocket != null }
        Backend.waitFor("teacher", 20000) { fragment.teachers.isNotEmpty() }
        println("PROBE markers " + fragment.mMarkers.map { it?.title + ":" + it?.isVisible })
        ts.close()
        Backend.waitFor("gone", 20000) { fragment.mMarkers.none { it?.isVisible == true && it.title == t.user_id } }
        println("PROBE markers " + fragment.mMarkers.map { it?.title + ":" + it?.isVisible })
    }
}
