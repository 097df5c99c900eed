package com.norsaria.hessati.mainfragprobe

import android.Manifest
import android.app.Application
import android.widget.LinearLayout
import com.norsaria.hessati.Backend
import com.norsaria.hessati.R
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeClient.MainFragment
import com.norsaria.hessati.main.profile.StudentProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Temporary probe of the merged MainFragment (deleted after use). */
@RunWith(RobolectricTestRunner::class)
class MainFragProbeTmpTest {
    @Test
    fun studentHomeStarts() {
        val app: Application = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "probe-device")
        Backend.signIn(app, "customer")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitFor("the map") { MainFragment.mMap != null }
        val fragment = main.supportFragmentManager.fragments.first { it is MainFragment } as MainFragment
        assertEquals(main, fragment.mainActivity)
        assertNotNull(fragment.mNetworkStateReceiver)
        main.findViewById<LinearLayout>(R.id.header_section).performClick()
        assertEquals(StudentProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        fragment.requireView().findViewById<android.view.View>(R.id.date_button).performClick()
        Backend.waitFor("idle") { true }
        println("PROBE ok: mMap=${MainFragment.mMap} sheet=${MainFragment.sheetBehavior?.state} model=${fragment.model}")
    }
}
