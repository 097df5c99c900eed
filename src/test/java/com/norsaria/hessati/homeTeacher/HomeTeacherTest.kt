package com.norsaria.hessati.homeTeacher

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import com.norsaria.hessati.Backend
import com.norsaria.hessati.LocationService
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.Socket
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.main.homeTeacher.HomeFragment
import com.norsaria.hessati.splash.SplashActivity
import com.norsaria.hessati.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTeacherTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        org.robolectric.shadows.ShadowLog.stream = System.out
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "teacher-device")
    }

    @After
    fun stop() {
        Socket.staticDisconnect()
        HomeFragment.myCurrentOrder = null
    }

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
    }

    @Test
    fun probe() {
        val t = Backend.signIn(app, "service_provider", "Tariq")
        val u = ApiService.create().update_account(null, null, null, null, null, null, null, null, listOf("1"), null, null, null, null,
            null, null, null, null, null, null, updating = Backend.text("1"), latitude = Backend.text("24.7136"),
            longitude = Backend.text("46.6753")).blockingFirst().data!!.user!!
        ApiService.create().toggleOnline().blockingFirst()
        Backend.keepSession(app, u.apply { online = "1" })
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        Backend.waitFor("map") { HomeFragment.mMap != null }
        HomeFragment.mMap!!.deliverMyLocation(fix(24.7136, 46.6753))
        Backend.waitFor("service") { shadowOf(app).peekNextStartedService() != null }
        val si = shadowOf(app).nextStartedService
        println("started " + si)
        val service = Robolectric.buildService(LocationService::class.java, si).create().startCommand(0, 1).get()
        val lm = service.getSystemService(LocationManager::class.java)
        println("gps " + lm.isProviderEnabled("gps") + " svc " + LocationService.service + " " + shadowOf(lm).getLocationRequests("gps"))
        shadowOf(lm).simulateLocation(fix(24.7136, 46.6753))
        Backend.waitFor("socket") { Socket.mSocket?.connected() == true }
        val student = Backend.register("customer", "Sara")
        val res = ApiService.create().createOrder(NewOrderModel(subject_id = "1", latitude = "24.72", longitude = "46.68", address = "Olaya"),
            token = "Bearer ${student.token}").blockingFirst()
        println("order " + res.message + " " + res.data?.result)
        Backend.waitFor("sheet", 15000) { home.findViewById<View>(R.id.new_order).visibility == View.VISIBLE }
    }
}
