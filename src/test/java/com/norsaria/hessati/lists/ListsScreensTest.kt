/*
 * Drives five list and page screens under Robolectric against data seeded through Backend and
 * Lessons. A student signs in, or a teacher keeps a session; the test then seeds orders, offers or
 * finished lessons, builds the screen and reads its RecyclerView rows or views. Every screen is
 * built through open, which runs the activity up to resumed. rows blocks until the adapter holds
 * the expected count and its first row is bound, so row reads never meet an empty holder. Clicks
 * that start other screens are read back from the shadow's started-activity queue; nothing is
 * really launched.
 */
package com.norsaria.hessati.lists

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.Backend
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeClient.MainFragment
import com.norsaria.hessati.main.notificationList.NotificationListActivity
import com.norsaria.hessati.main.offersList.OffersListActivity
import com.norsaria.hessati.main.pages.PagesActivity
import com.norsaria.hessati.main.previousOrders.PreviousOrdersActivity
import com.norsaria.hessati.main.sheet.PreviousOrderOffersSheets
import com.norsaria.hessati.main.teacherProfile.TeacherProfileActivity
import com.norsaria.hessati.main.transactions.TransactionsActivity
import com.smarteist.autoimageslider.SliderView
import com.orhanobut.hawk.Hawk
import im.delight.android.webview.AdvancedWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Notifications, transactions, a teacher's pending offers, a teacher's profile and the static pages. */
@RunWith(RobolectricTestRunner::class)
class ListsScreensTest {
    /**
     * Read from RuntimeEnvironment on each use, so it is always the application of the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun offline() = Lessons.goOffline()

    /**
     * setup() takes the activity through create, start and resume before it is returned; the
     * default intent targets type with no extras.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)) = Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Returns the screen's recycler once Backend.waitFor sees exactly count items and, unless
     * count is 0, a bound holder at position 0. With 0 rows there is no holder to wait for, so
     * only the count is checked.
     */
    private fun Activity.rows(count: Int) = findViewById<RecyclerView>(R.id.recycler).also {
        Backend.waitFor("$count rows") { it.adapter?.itemCount == count && (count == 0 || it.findViewHolderForAdapterPosition(0) != null) }
    }

    /**
     * The row at position must already be bound, as rows ensures for position 0, or the !! throws.
     */
    private fun RecyclerView.text(position: Int, id: Int) =
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    /**
     * The row's container must carry a plain ColorDrawable background or the cast fails; the color
     * int is compared with resource colors.
     */
    private fun RecyclerView.background(position: Int) =
        (findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.container).background as ColorDrawable).color

    @Test
    fun notificationsAreListedNewestFirstWithTheUnreadMarked() {
        val student = Backend.signIn(app, "customer", "Salma")
        // One finished, paid lesson yields five notifications. Row 0, the newest, carries the paid
        // amount 67, row 1 an empty description and row 2 the teacher's name.
        Lessons.finished(student, Lessons.teacher("Tamer"), paid = "67")
        val rows = open(NotificationListActivity::class.java).rows(5)
        assertEquals(listOf("67", "", "Tamer"), listOf(0, 1, 2).map { rows.text(it, R.id.description) })
        // Unread rows are marked by the gray2 background color.
        val unread = app.resources.getColor(R.color.colorBackgroundGray2)
        assertEquals(unread, rows.background(0))

        // seen once listed: white the next time
        assertEquals(app.resources.getColor(android.R.color.white), open(NotificationListActivity::class.java).rows(5).background(0))
    }

    @Test
    fun transactionsShowTheTotalsAndFilterByMonth() {
        val student = Backend.signIn(app, "customer", "Salma")
        Lessons.finished(student, Lessons.teacher("Tamer"), paid = "40") // 27 SAR short of the bill
        val screen = open(TransactionsActivity::class.java)
        val rows = screen.rows(1)
        // The bill is 67 and 40 was paid, so the total reads -27 SAR: all of it on the debit side
        // and none on credit.
        assertEquals("-27 SAR", screen.findViewById<TextView>(R.id.total_amount).text.toString())
        assertEquals("(0 SAR)", screen.findViewById<TextView>(R.id.credit_text).text.toString())
        assertEquals("(27 SAR)", screen.findViewById<TextView>(R.id.debit_text).text.toString())

        // Calendar months count from 0, so month runs from 1 for January to 12 for December.
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        val spinner = screen.findViewById<Spinner>(R.id.spinner_month)
        // this month, then at once another one (row 0 is the hint, row 1 "all"): nothing of the first stays
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, month + 1, 0)
        // month % 12 + 2 is the spinner position of the following month, wrapping at the year's
        // end. In March, this month is position 4 and the other is 5. In December, this month is
        // 13 and 12 % 12 + 2 = 2, which is January.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, month % 12 + 2, 0)
        // The latest dialog no longer showing is taken as the end of the second month's load,
        // whose empty result must have replaced the first.
        Backend.waitFor("the other month") { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertEquals(0, rows.adapter!!.itemCount)
        // This time the selection goes through the spinner itself rather than a direct listener
        // call, and the single entry must come back.
        spinner.setSelection(month + 1) // this month: the entry again
        screen.rows(1)
        assertEquals(1, rows.adapter!!.itemCount)
    }

    @Test
    fun teacherCancelsAPendingOffer() {
        // The student is only registered, not signed in here; the teacher's session is the one
        // kept on this device, so the offers list is the teacher's own.
        val student = Backend.register("customer", "Salma")
        val teacher = Lessons.teacher("Tamer").also { Backend.keepSession(app, it) }
        val order = Lessons.order(student).also { Lessons.offer(teacher, it, "45") }
        val screen = open(OffersListActivity::class.java)
        val rows = screen.rows(1)
        assertEquals("Salma", rows.text(0, R.id.name))
        // Cancelling from the row must empty the list and also the server: the order's offers,
        // fetched with the student's bearer, number 0.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.cancel).performClick()
        screen.rows(0)
        assertEquals(0, ApiService.create().getOffers(order, Lessons.bearer(student)).blockingFirst().data?.offers?.size)
    }

    @Test
    fun teacherProfileOpensFromAnOffersDetailsAndFromHisMarker() {
        val student = Backend.signIn(app, "customer", "Salma")
        val teacher = Lessons.teacher("Tamer")
        Lessons.offer(teacher, Lessons.order(student))
        val list = open(PreviousOrdersActivity::class.java, Intent(app, PreviousOrdersActivity::class.java).putExtra("TYPE", "SCHEDULED"))
        // First path to the profile: the scheduled list's offers sheet, then the offer's details
        // button. The intent this starts is kept for the checks at the end.
        list.rows(1).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.offers).performClick()
        Backend.waitFor("the offers sheet") { list.supportFragmentManager.fragments.any { it is PreviousOrderOffersSheets } }
        val offers = list.supportFragmentManager.fragments.filterIsInstance<PreviousOrderOffersSheets>().first().requireView()
            .findViewById<RecyclerView>(R.id.recycler)
        Backend.waitFor("the offer") { offers.findViewHolderForAdapterPosition(0) != null }
        offers.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.details).performClick()
        val fromOffer = shadowOf(list).nextStartedActivity

        // his marker on the student's home map, near the student
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "lists-device")
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // mMap is static on MainFragment. The test waits for it before delivering a location at
        // the lessons' coordinates, near which the teacher's marker must appear.
        Backend.waitFor("the map") { MainFragment.mMap != null }
        MainFragment.mMap!!.deliverMyLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = Lessons.lat.toDouble(); longitude = Lessons.lng.toDouble(); accuracy = 5f; time = System.currentTimeMillis()
        })
        val home = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        // Markers are matched by title, which holds the teacher's user_id. The click must start a
        // screen carrying that id as the "id" extra.
        Backend.waitFor("his marker") { home.mMarkers.any { it?.title == teacher.user_id } }
        MainFragment.mMap!!.deliverMarkerClick(home.mMarkers.first { it?.title == teacher.user_id }!!)
        val fromMarker = shadowOf(main).nextStartedActivity
        assertEquals(teacher.user_id, fromMarker.getStringExtra("id"))

        // Both intents must open the same profile, so the same checks run for each.
        for (intent in listOf(fromOffer, fromMarker)) {
            val profile = open(TeacherProfileActivity::class.java, intent)
            Backend.waitFor("the teacher's profile") { profile.findViewById<TextView>(R.id.user_name).text.toString() == "Tamer" }
            assertEquals("Master of maths", profile.findViewById<TextView>(R.id.degree_text).text.toString())
            // the ads slider shows the first ad, which opens its link
            val ad = profile.findViewById<SliderView>(R.id.imageSlider).findViewById<View>(R.id.iv_auto_image_slider)
            ad.performClick()
            // The first ad's link is started as an intent whose data is compared as a string.
            assertEquals("https://tutoring.test/remote", shadowOf(profile).nextStartedActivity.data.toString())
            // with no app for the link, the tap does nothing
            shadowOf(app).checkActivities(true)
            ad.performClick()
            // Turning checkActivities back off lets the next loop's first tap be recorded again,
            // without needing an app for the link.
            shadowOf(app).checkActivities(false)
        }
    }

    @Test
    fun pagesShowThePolicyAndTheTermsWithTheCompanyLink() {
        // The language stored under "Lang" chooses the en segment of the page URL.
        Hawk.put("Lang", "en")
        // PRIVACY loads the policy page and hides the company link; About loads the terms page,
        // where the link stays tappable.
        val privacy = open(PagesActivity::class.java, Intent(app, PagesActivity::class.java).putExtra("PAGE", "PRIVACY"))
        assertEquals("${BaseApi.urlWebsite}/en/policy", shadowOf(privacy.findViewById<AdvancedWebView>(R.id.webview)).lastLoadedUrl)
        assertEquals(View.GONE, privacy.findViewById<View>(R.id.company).visibility)

        val about = open(PagesActivity::class.java, Intent(app, PagesActivity::class.java).putExtra("PAGE", "About"))
        assertEquals("${BaseApi.urlWebsite}/en/terms", shadowOf(about.findViewById<AdvancedWebView>(R.id.webview)).lastLoadedUrl)
        // The company link opens through an ACTION_VIEW intent.
        about.findViewById<View>(R.id.company).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).nextStartedActivity.action)
    }
}
