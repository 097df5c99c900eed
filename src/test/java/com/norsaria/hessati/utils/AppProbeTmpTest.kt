package com.norsaria.hessati.utils

import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppProbeTmpTest {
    @Test
    fun probe() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        a.logSearch("x"); a.logViewItem("1", "n", "SAR", 2.0); a.logPurchse(null); a.Log_Search("y"); Log_Purchase(a, null)
        println("LOGGED-OK")
    }
}
