package com.norsaria.hessati.lists

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.RatingBar
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.norsaria.hessati.Backend
import com.norsaria.hessati.R
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.previousOrders.PreviousOrdersActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** PreviousOrdersActivity (finished, scheduled, current) and its rows' actions, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OrdersListsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() { org.robolectric.shadows.ShadowLog.stream = System.out; Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "lists-device") }

    @After
    fun offline() = Lessons.goOffline()

    private fun list(type: String) = Robolectric.buildActivity(PreviousOrdersActivity::class.java,
        Intent(app, PreviousOrdersActivity::class.java).putExtra("TYPE", type)).setup().get()

    private fun rows(activity: Activity, count: Int): RecyclerView {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        Backend.waitFor("$count rows") { recycler.adapter?.itemCount == count }
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 4000)
        return recycler
    }

    private fun RecyclerView.row(position: Int, id: Int): View = findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)

    private fun dialog() = ShadowDialog.getShownDialogs().last { it.isShowing } as AlertDialog

    @Test
    fun studentRatesAFinishedLessonFromTheDrawer() {
        val student = Backend.signIn(app, "customer", "Salma")
        val teacher = Lessons.teacher("Tamer")
        val order = Lessons.finished(student, teacher)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.previous_lessons, 0)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals("FINISHED", opened.getStringExtra("TYPE"))

        val list = Robolectric.buildActivity(PreviousOrdersActivity::class.java, opened).setup().get()
        val recycler = rows(list, 1)
        assertEquals(order, (recycler.row(0, R.id.order_number) as android.widget.TextView).text.toString())
        assertEquals(View.VISIBLE, recycler.row(0, R.id.rate).visibility)
        recycler.row(0, R.id.rate).performClick()
        Backend.waitFor("the rating dialog") { ShadowDialog.getShownDialogs().any { it.isShowing } }
        val dialog = dialog()
        dialog.findViewById<Spinner>(R.id.rating_spinner)!!.setSelection(1)
        dialog.findViewById<RatingBar>(R.id.ratingBar)!!.rating = 4f
        Backend.waitFor("the option") { true }
        dialog.findViewById<View>(R.id.submit)!!.performClick()
        Backend.waitFor("the rating on the server") { Lessons.seen(student, order)?.service_provider_rating == "4" }
        Backend.waitFor("the row without rating") { recycler.row(0, R.id.rate).visibility == View.GONE }
    }
}
