package com.norsaria.hessati.lists

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.Backend
import com.norsaria.hessati.R
import com.norsaria.hessati.main.previousOrders.PreviousOrdersActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScratchListsTmpTest {
    @Test
    fun probe() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val student = Backend.signIn(app, "customer", "Salma")
        val teacher = Lessons.teacher("Tamer")
        val order = Lessons.finished(student, teacher)
        println("SEEN " + Lessons.seen(student, order))
        val a = Robolectric.buildActivity(PreviousOrdersActivity::class.java, Intent(app, PreviousOrdersActivity::class.java).putExtra("TYPE", "FINISHED")).setup().get()
        try { Backend.waitFor("x", 5000) { a.findViewById<RecyclerView>(R.id.recycler).adapter?.itemCount == 1 } } catch (e: Throwable) { println("TIMEOUT") }
        println("COUNT " + a.findViewById<RecyclerView>(R.id.recycler).adapter?.itemCount + " finishing=" + a.isFinishing + " data=" + a.data?.size)
        Lessons.goOffline()
    }
}
