/*
 * Walks the student's and the teacher's orders lists through every button on a row. Each is
 * PreviousOrdersActivity opened with a TYPE extra of FINISHED, SCHEDULED or CURRENTORDER, and
 * every action is checked both on screen and on the server through Lessons.seen or ApiService.
 * Lists are reached from MainActivity's drawer by fromDrawer or built directly by list. rows waits
 * for the adapter count, row waits for the holder at a position, and sheet and alert find the
 * bottom sheet or dialog a click has opened. A fixed device id is stored before each test, and
 * Lessons.goOffline runs after it.
 */
package com.norsaria.hessati.lists

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import co.omarhaj.core.session.ChatSDK
import com.google.android.material.navigation.NavigationView
import com.norsaria.hessati.Backend
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.previousOrders.PreviousOrdersActivity
import com.norsaria.hessati.main.sheet.PreviousOrderOffersSheets
import com.norsaria.hessati.main.sheet.cancel.CancelSheets
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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
    fun device() {
        // Every test stores the same ANDROID_ID in secure settings before any screen is built.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "lists-device")
    }

    @After
    fun offline() = Lessons.goOffline()

    /** The list the student's drawer item opens (MainActivity's own menu handler). */
    private fun fromDrawer(item: Int, type: String): PreviousOrdersActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The drawer item is fired through the menu rather than a view tap. The started intent
        // must carry the expected TYPE, and that same intent builds the list, so the list sees
        // exactly the extras the drawer sets.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(type, opened.getStringExtra("TYPE"))
        return Robolectric.buildActivity(PreviousOrdersActivity::class.java, opened).setup().get()
    }

    private fun list(type: String) = Robolectric.buildActivity(PreviousOrdersActivity::class.java,
        Intent(app, PreviousOrdersActivity::class.java).putExtra("TYPE", type)).setup().get()

    /**
     * Waits only on the adapter count; holders are waited for per position by row.
     */
    private fun Activity.rows(count: Int) = findViewById<RecyclerView>(R.id.recycler).also {
        Backend.waitFor("$count rows") { it.adapter?.itemCount == count }
    }

    private fun RecyclerView.row(position: Int, id: Int): View {
        // Blocks until the row at position is laid out, then returns its child view id; a missing
        // id yields null typed as View.
        Backend.waitFor("row $position") { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    /**
     * Returns one visibility flag per id, all taken from row 0, in the order given. For example,
     * (rate, cancel, start_lesson) on a finished lesson reads true, false, false.
     */
    private fun RecyclerView.shows(vararg ids: Int) = ids.map { row(0, it).visibility == View.VISIBLE }

    private fun <T> FragmentActivity.sheet(type: Class<T>): T {
        // Waits for any fragment of type, then returns the last one added, so a sheet opened again
        // after an earlier one is the one returned.
        Backend.waitFor(type.simpleName) { supportFragmentManager.fragments.any { type.isInstance(it) } }
        return type.cast(supportFragmentManager.fragments.last { type.isInstance(it) })
    }

    /** Picks the first reason in the cancel sheet and sends it. */
    private fun FragmentActivity.cancelWithFirstReason() {
        val sheet = sheet(CancelSheets::class.java)
        val reasons = sheet.requireView().findViewById<RecyclerView>(R.id.recycler)
        Backend.waitFor("the reasons") { reasons.findViewHolderForAdapterPosition(0) != null }
        // Tapping the first reason's container selects it, and send then submits that reason.
        reasons.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.container).performClick()
        sheet.requireView().findViewById<View>(R.id.send).performClick()
    }

    private fun alert(what: String): AlertDialog {
        // Waits for any showing AlertDialog, then returns the most recently shown one that is
        // still showing.
        Backend.waitFor(what) { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        return ShadowDialog.getShownDialogs().last { it is AlertDialog && it.isShowing } as AlertDialog
    }

    /** A teacher signed in on this device, online with his socket at the lessons' place. */
    private fun signedInTeacher(): UpdateAccountResult.Data.User = Lessons.teacher("Tamer").also { Backend.keepSession(app, it) }

    @Test
    fun studentRatesAFinishedLessonFromTheDrawer() {
        val student = Backend.signIn(app, "customer", "Salma")
        val order = Lessons.finished(student, Lessons.teacher("Tamer"))
        val recycler = fromDrawer(R.id.previous_lessons, "FINISHED").rows(1)
        assertEquals(order, (recycler.row(0, R.id.order_number) as TextView).text.toString())
        // A finished lesson offers only rating: rate is visible, while cancel and start_lesson are
        // not.
        assertEquals(listOf(true, false, false), recycler.shows(R.id.rate, R.id.cancel, R.id.start_lesson))

        recycler.row(0, R.id.rate).performClick()
        val dialog = alert("the rating dialog")
        // Spinner row 1 picks a rating option and the bar is set to 4 stars. The server must then
        // store service_provider_rating as the string "4", and the row must hide its rate button.
        dialog.findViewById<Spinner>(R.id.rating_spinner)!!.setSelection(1)
        dialog.findViewById<RatingBar>(R.id.ratingBar)!!.rating = 4f
        Backend.waitFor("the option") { true }
        dialog.findViewById<View>(R.id.submit)!!.performClick()
        Backend.waitFor("the rating on the server") { Lessons.seen(student, order)?.service_provider_rating == "4" }
        Backend.waitFor("the row without rating") { recycler.row(0, R.id.rate).visibility == View.GONE }
    }

    @Test
    fun studentWorksAScheduledOrderFromItsRow() {
        val student = Backend.signIn(app, "customer", "Salma")
        val teacher = Lessons.teacher("Tamer")
        val order = Lessons.order(student)
        Lessons.offer(teacher, order)
        val list = fromDrawer(R.id.schedule_lessons, "SCHEDULED")
        val recycler = list.rows(1)
        // A scheduled order with an offer shows offers, make_default and cancel. The call button
        // stays hidden until a teacher is picked.
        assertEquals(listOf(true, true, true, false), recycler.shows(R.id.offers, R.id.make_default, R.id.cancel, R.id.call_teacher))

        // make it the current order
        recycler.row(0, R.id.make_default).performClick()
        Backend.waitFor("the server's current order") {
            // The server's hasOrder, asked with the student's bearer, must now name this order as
            // the current one.
            ApiService.create().hasOrder(Lessons.bearer(student)).blockingFirst().data?.order?.order_id == order
        }

        // pick the teacher's offer in the offers sheet
        recycler.row(0, R.id.offers).performClick()
        val offers = list.sheet(PreviousOrderOffersSheets::class.java).requireView()
        Backend.waitFor("the offer") { offers.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(0) != null }
        // The sheet's count reads 1 for the single offer.
        assertEquals("1", offers.findViewById<TextView>(R.id.number).text.toString())
        offers.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.pick_offer).performClick()
        // Picking the offer sets the status to TEACHER_IS_ON_HIS_WAY, reveals the call button and
        // hides offers.
        Backend.waitFor("the row of the picked teacher") { recycler.row(0, R.id.call_teacher).visibility == View.VISIBLE }
        assertEquals("TEACHER_IS_ON_HIS_WAY", Lessons.seen(student, order)?.status)
        assertEquals(View.GONE, recycler.row(0, R.id.offers).visibility)

        // call and chat with him (the home made the order's room when it sent the order)
        recycler.row(0, R.id.call_teacher).performClick()
        assertEquals("tel:${teacher.phone}", shadowOf(list).nextStartedActivity.data.toString())
        // The thread is created with the order id as its name before the tap. The chat button must
        // store that id under OrderId in Hawk and start a screen whose class name contains Chat.
        ChatSDK.publicThread().createPublicThreadWithName(order, null, null, null).blockingGet()
        recycler.row(0, R.id.chat).performClick()
        assertEquals(order, Hawk.get<String>("OrderId"))
        assertTrue(shadowOf(list).nextStartedActivity.component!!.className.contains("Chat"))

        // once he has arrived, the student starts the lesson from the list
        ApiService.create().sendNotificationArrive(order, Lessons.bearer(teacher)).blockingFirst()
        val again = list("SCHEDULED")
        val row = again.rows(1)
        row.row(0, R.id.start_lesson).performClick()
        // Starting needs the dialog's confirmation; only then must the server status become
        // LESSON_STARTED and the start button hide.
        alert("the confirmation").findViewById<View>(R.id.btnDialog)!!.performClick()
        Backend.waitFor("the lesson on the server") { Lessons.seen(student, order)?.status == "LESSON_STARTED" }
        Backend.waitFor("the row of the started lesson") { row.row(0, R.id.start_lesson).visibility == View.GONE }
    }

    @Test
    fun studentCancelsAnOrderWithAReason() {
        val student = Backend.signIn(app, "customer", "Salma")
        // A teacher exists but makes no offer, so the order stays cancelable by the student.
        Lessons.teacher("Tamer")
        val order = Lessons.order(student)
        // The controller is kept, not just the activity, so it can be recreated below.
        val screen = Robolectric.buildActivity(PreviousOrdersActivity::class.java,
            Intent(app, PreviousOrdersActivity::class.java).putExtra("TYPE", "SCHEDULED")).setup()
        screen.get().rows(1).row(0, R.id.cancel).performClick()
        screen.get().sheet(CancelSheets::class.java)
        // turned while the sheet is open: the list comes back without it
        val list = screen.recreate().get()
        assertTrue(list.supportFragmentManager.fragments.none { it is CancelSheets })
        // On the recreated list the cancel sheet opens again and is sent with the first reason.
        // The server then records the status CANCELED with cancelled set to customer, and the list
        // empties.
        list.rows(1).row(0, R.id.cancel).performClick()
        list.cancelWithFirstReason()
        Backend.waitFor("the order canceled") { Lessons.seen(student, order)?.status == "CANCELED" }
        assertEquals("customer", Lessons.seen(student, order)?.cancelled)
        list.rows(0)
    }

    @Test
    fun teacherRowsOfferCallFollowNavigateAndCancel() {
        val student = Backend.register("customer", "Salma")
        val teacher = signedInTeacher()
        val now = Lessons.order(student, false)
        // now gets no offer, while later gets the teacher's offer and the student's selection, so
        // each appears in a different list.
        val later = Lessons.order(student).also { Lessons.offer(teacher, it); Lessons.select(student, it) }

        // current orders: only those he has not offered on yet
        val current = list("CURRENTORDER")
        val rows = current.rows(1)
        assertEquals(now, (rows.row(0, R.id.order_number) as TextView).text.toString())
        // A current order lets the teacher call the student and follow the order, but not cancel.
        assertEquals(listOf(true, true, false), rows.shows(R.id.call_student, R.id.follow_order, R.id.cancel_lesson))
        rows.row(0, R.id.call_student).performClick()
        assertEquals("tel:${student.phone}", shadowOf(current).nextStartedActivity.data.toString())
        rows.row(0, R.id.follow_order).performClick()
        // Following the order ends the list screen.
        assertTrue(current.isFinishing)

        // scheduled: the lesson he was picked for
        val scheduled = list("SCHEDULED")
        val mine = scheduled.rows(1)
        assertEquals(later, (mine.row(0, R.id.order_number) as TextView).text.toString())
        mine.row(0, R.id.navigate).performClick()
        // Navigate starts a maps URL with the lesson's coordinates as the destination.
        assertEquals("http://maps.google.com/maps?daddr=${Lessons.lat},${Lessons.lng}",
            shadowOf(scheduled).nextStartedActivity.data.toString())
        mine.row(0, R.id.cancel_lesson).performClick()
        scheduled.cancelWithFirstReason()
        // A cancel from the teacher's row records cancelled as service_provider.
        Backend.waitFor("the lesson canceled") { Lessons.seen(student, later)?.cancelled == "service_provider" }
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        val student = Backend.signIn(app, "customer", "Salma")
        Lessons.teacher("Tamer")
        // Eleven orders against a first page of ten. The newest, orders[10], comes first, the
        // scroll to the end fetches the eleventh, and a second scroll must leave the count at 11.
        val orders = (1..11).map { Lessons.order(student) }
        val recycler = list("SCHEDULED").rows(10)
        assertEquals(orders[10], (recycler.row(0, R.id.order_number) as TextView).text.toString())
        recycler.scrollBy(0, 100000)
        recycler.rows(11)
        recycler.scrollBy(0, 100000)
        Backend.waitFor("no further page") { true }
        assertEquals(11, recycler.adapter!!.itemCount)
    }

    @Test
    fun anInvalidTokenSendsTheUserToSignIn() {
        Backend.signIn(app, "customer", "Salma")
        // The stored token is replaced with one the server rejects. Opening a list must then start
        // AccountActivity, clear Token and finish.
        Hawk.put("Token", "Bearer not-a-token")
        val list = list("FINISHED")
        Backend.waitFor("the account screen") { shadowOf(list).peekNextStartedActivity() != null }
        assertEquals(AccountActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertNull(Hawk.get<String>("Token", null))
        assertTrue(list.isFinishing)
    }

    /**
     * An overload of rows on a recycler already in hand; it only waits for the count and does not
     * return the recycler.
     */
    private fun RecyclerView.rows(count: Int) = Backend.waitFor("$count rows") { adapter?.itemCount == count }
}
