/*
 * Exercises card payments end to end. Cards are saved through checkouts that the backend is told
 * to approve, lessons are run to their end through the API as student and teacher, and the app's
 * screens are then driven to pay debts or lesson amounts. pickBrand and checkout form the common
 * path: a menu item or button opens an amount prompt and a brand dialog, and the chosen brand
 * starts CheckoutActivity for a result. The test presses Pay there and hands the result back to
 * the host itself. Balances are checked through the account's debt, and the other parties' sockets
 * and the app's static Socket are closed after each test.
 */
package com.norsaria.hessati.payments

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import com.norsaria.hessati.Backend
import com.norsaria.hessati.Events
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.Socket
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.CheckoutData
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.fcm.FirebaseMessaging
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.main.paymentMethod.PaymentMethodActivity
import com.norsaria.hessati.main.paymentMethod.PaymentMethodAdapter
import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Cards, debts and card-paid lessons through the app's screens, the OPPWA stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    /**
     * These are getters, so each use gets the current application and a fresh ApiService.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val api get() = ApiService.create()
    private val sockets = mutableListOf<io.socket.client.Socket>()

    @Before
    fun device() {
        // A fixed device id keeps what the app reads from Settings.Secure the same across tests.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9f8e7d6c5b4a3921")
    }

    @After
    fun offline() {
        sockets.forEach { it.close() }
        Socket.staticDisconnect()
    }

    private fun bearer(u: UpdateAccountResult.Data.User) = "Bearer ${u.token}"

    /** A teacher of subject 6 at the lesson's place, online with his socket there (as his phone would be). */
    private fun teacher(): UpdateAccountResult.Data.User {
        // Subject 6 and the position 21.54, 39.17 match endedLesson's order, so that order can
        // reach this teacher.
        val t = Backend.register("service_provider", "Tariq")
        api.update_account(null, null, null, null, null, null, null, null, listOf("6"), null, null, null, null, null, null, null,
            null, null, null, updating = Backend.text("1"), latitude = Backend.text("21.54"), longitude = Backend.text("39.17"),
            authorization = bearer(t)).blockingFirst()
        api.toggleOnline(bearer(t)).blockingFirst()
        // Set by the server's store_status answer; the teacher is returned only after the server
        // knows his socket.
        var known = false
        sockets += IO.socket(BaseApi.socketUrl, IO.Options()).apply {
            on("store_status") { known = true }
            on(io.socket.client.Socket.EVENT_CONNECT) { emit("send_user_info", "{\"token\":\"${t.token}\",\"latitude\":\"21.54\",\"longitude\":\"39.17\"}") }
            connect()
        }
        Backend.waitFor("the teacher's socket") { known }
        return t
    }

    /** A card saved on the server for [u] through a checkout the gateway approved; its id. */
    private fun savedCard(u: UpdateAccountResult.Data.User, brand: String): String {
        // The raw JSON body is parsed by hand for data.checkout_id.
        val body = api.prepare_checkout(CheckoutData("1.00", "DB", "SAR", true, brand), bearer(u)).blockingFirst().body()!!.string()
        val id = JSONObject(body).getJSONObject("data").getString("checkout_id")
        // The server approves the checkout before the status is asked, so the status call finds it
        // paid and the card is saved.
        Backend.server.approveCheckout(id)
        api.get_payment_status("${BaseApi.url}payments/payment_status?checkout_id=$id", bearer(u)).blockingFirst()
        // The card just saved is taken to be the last one in the list.
        return api.getPaymentMethods(bearer(u)).blockingFirst().data!!.payment_methods!!.last()!!.payment_method_id!!
    }

    /** A lesson of [student] with [teacher] that the teacher has ended; paid by [card], else in cash ([cash] SAR). */
    private fun endedLesson(student: UpdateAccountResult.Data.User, teacher: UpdateAccountResult.Data.User,
                            card: String? = null, cash: String = "0", bid: String = "50"): String {
        // payment_method follows [card]: cash with no id when card is null, otherwise credit_card
        // with the card's id.
        val model = NewOrderModel(subject_id = "6", address = "Corniche", latitude = "21.54", longitude = "39.17",
            payment_method = if (card == null) "cash" else "credit_card", payment_method_id = card)
        val id = api.createOrder(model, bearer(student)).blockingFirst().data!!.order!!.order_id!!
        api.createOffer(id, bid, "", null, bearer(teacher)).blockingFirst()
        // The teacher's offer is the first one on the order.
        api.selectOffer(api.getOffers(id, bearer(student)).blockingFirst().data!!.offers!!.first()!!.offer_id, bearer(student)).blockingFirst()
        api.sendNotificationArrive(id, bearer(teacher)).blockingFirst()
        // Arrival, start and end must come in this order; endOrder must answer with the message
        // success.
        api.startOrder(id, bearer(student)).blockingFirst()
        assertEquals("success", api.endOrder(id, bearer(teacher)).blockingFirst().message)
        // Only cash lessons report money received by the teacher; card lessons are left to the
        // card flows.
        if (card == null) api.paidMoney(id, cash, token = bearer(teacher)).blockingFirst()
        return id
    }

    /**
     * The server returns debt as a string; parsing it makes the assertions below compare numbers.
     */
    private fun debt(u: UpdateAccountResult.Data.User) = api.getAccount(bearer(u)).blockingFirst().data!!.debt!!.toDouble()

    /**
     * Runs the drawer item as if it were tapped.
     */
    private fun Activity.menu(id: Int) = findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)

    private fun toast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    /** Runs the main looper for half a second, for answers that should change nothing. */
    private fun settle() = (System.currentTimeMillis() + 500).let { end -> Backend.waitFor("the answers") { System.currentTimeMillis() > end } }

    /**
     * Waits for the newest showing AlertDialog that passes [test], then looks it up again to
     * return it.
     */
    private fun shown(what: String, test: (AlertDialog) -> Boolean): AlertDialog {
        val find = { ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it.isShowing && test(it) } as AlertDialog? }
        Backend.waitFor(what) { find() != null }
        return find()!!
    }

    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList<T>()) +
            (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(type) } else emptyList())

    /** Confirms the amount prompt, if [prompt], then picks [brand] in the brand dialog; the dialog's view. */
    private fun pickBrand(brand: String, prompt: Boolean = true): View {
        // The amount prompt is recognised by a positive button reading label_pay.
        if (prompt) shown("the amount prompt") { it.getButton(DialogInterface.BUTTON_POSITIVE)?.text == app.getString(R.string.label_pay) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The brand dialog is the one holding recyclerPaymentBrands. Its brands load later, so the
        // test waits for [brand]'s text before tapping that row's check.
        val view = shown("the brand dialog") { it.findViewById<View>(R.id.recyclerPaymentBrands) != null }.window!!.decorView
        Backend.waitFor("the brands") { view.all(TextView::class.java).any { it.text == brand } }
        (view.all(TextView::class.java).first { it.text == brand }.parent as View).findViewById<View>(R.id.subject_check).performClick()
        return view
    }

    /**
     * Each poll consumes one started-for-result intent, so intents for other screens are discarded
     * until one targets [screen].
     */
    private fun startedFor(host: Activity, screen: Class<*>): ShadowActivity.IntentForResult {
        var next: ShadowActivity.IntentForResult? = null
        Backend.waitFor(screen.simpleName) { next = shadowOf(host).nextStartedActivityForResult; next?.intent?.component?.className == screen.name }
        return next!!
    }

    /** Plays the checkout screen [host] started: Pay, answered paid by the test's own calls if [paid]. */
    private fun checkout(host: Activity, paid: Boolean) {
        val started = startedFor(host, CheckoutActivity::class.java)
        if (paid) {
            // Both the checkout screen and the server are told to approve, so the screen answers
            // paid and the app's status check on the server agrees.
            CheckoutActivity.approveNextCheckout()
            Backend.server.approveCheckout(started.intent.getStringExtra(CheckoutActivity.EXTRA_CHECKOUT_ID))
        }
        val screen = Robolectric.buildActivity(CheckoutActivity::class.java, started.intent).setup().get()
        // The checkout screen must set FLAG_SECURE, which keeps card entry out of screenshots and
        // the recents view.
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // The first Button that is not a CompoundButton (checkboxes and switches are excluded) is
        // taken as Pay.
        screen.window.decorView.all(Button::class.java).first { it !is CompoundButton }.performClick()
        // The activity result does not reach the host by itself here, so the screen's result is
        // passed to the host.
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun aCardAddedFromTheOrderFormThroughAPaidCheckoutIsListedMadeDefaultAndDeleted() {
        val me = Backend.signIn(app, "customer")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.add_card).performClick()
        val request = startedFor(main, PaymentMethodActivity::class.java)
        val screen = Robolectric.buildActivity(PaymentMethodActivity::class.java, request.intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        // Adds Visa and then Mada. After card n+1, both the adapter and the laid-out rows must
        // count n+1.
        for ((n, brand) in listOf("Visa", "Mada").withIndex()) {
            screen.findViewById<View>(R.id.add_new).performClick()
            // Adding a card goes straight to the brand dialog, with no amount prompt.
            pickBrand(brand, prompt = false).findViewById<View>(R.id.upload).performClick()
            checkout(screen, paid = true)
            Backend.waitFor("card ${n + 1} in the list") { list.adapter!!.itemCount == n + 1 && list.childCount == n + 1 }
        }
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i) as PaymentMethodAdapter.PaymentMethodAdapterViewHolder
        // Each entry is the brand plus is_default; for example VISA1 is the default Visa.
        fun cards() = api.getPaymentMethods(bearer(me)).blockingFirst().data!!.payment_methods!!.map { it!!.payment_brand + it.is_default }
        assertEquals(listOf("VISA1", "MADA0"), cards())
        // The first saved card is the default, and its row shows the is_choose mark.
        assertEquals(View.VISIBLE, row(0).is_choose.visibility)

        row(1).make_default.performClick()
        Backend.waitFor("Mada as the default") { row(1).is_choose.visibility == View.VISIBLE && row(0).is_choose.visibility == View.GONE }
        assertEquals(listOf("VISA0", "MADA1"), cards())
        row(0).delete.performClick()
        Backend.waitFor("the deleted row") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("MADA1"), cards())
        screen.onBackPressed()
        // The back press sets the result, which is returned to the order form; the form must then
        // show the default card's brand.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        Backend.waitFor("the default card on the order form") { main.findViewById<TextView>(R.id.card_name).text == "MADA" }
    }

    @Test
    fun anUnpaidCheckoutOfTheTeachersDebtShowsTheFailureAndChangesNothingAPaidOneSettlesIt() {
        val teacher = teacher()
        endedLesson(Backend.register("customer", "Sara"), teacher, cash = "500")
        Backend.keepSession(app, teacher)
        // owed is read before any payment, so the failed attempt can be compared with it.
        val owed = debt(teacher)
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = screen.get()
        home.menu(R.id.paid)
        pickBrand("Mada").findViewById<View>(R.id.btnSubmit).performClick()
        // An unpaid checkout must show someError and leave the debt exactly as it was.
        checkout(home, paid = false)
        Backend.waitFor("the failure message") { toast() == home.getString(R.string.someError) }
        assertEquals(owed, debt(teacher), 0.001)

        home.menu(R.id.paid)
        pickBrand("Mada").findViewById<View>(R.id.btnSubmit).performClick()
        checkout(home, paid = true)
        Backend.waitFor("the debt paid") { debt(teacher) == 0.0 }
        // a later return through the callback scheme checks and pays nothing again
        val toasts = ShadowToast.shownToastCount()
        // newIntent delivers the callback-scheme URI to the running home, as a return from the
        // browser would.
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(home.getString(R.string.home_ui_callback_scheme) + "://callback")))
        settle()
        // An unchanged toast count shows that the callback produced no new message.
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun aStudentPaysHisDebtByCard() {
        val student = Backend.signIn(app, "customer", "Sara")
        // The card lesson leaves the student owing money, which the drawer's paid item then
        // settles.
        endedLesson(student, teacher(), card = savedCard(student, "MADA"))
        assertTrue(debt(student) > 0)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var paid: String? = null
        // The paid_success event must fire as well as the toast.
        Events.event_paid_success().subscribe { paid = it }
        main.menu(R.id.paid)
        pickBrand("Mada").findViewById<View>(R.id.done).performClick()
        checkout(main, paid = true)
        Backend.waitFor("the paid message") { toast() == main.getString(R.string.paid_successful) }
        Backend.waitFor("paid_success") { paid != null }
        assertEquals(0.0, debt(student), 0.001)
    }

    /** Hands the student's last push (LESSON_ENDED) to the app's messaging service, as FCM would. */
    private fun lessonEndedPush(student: UpdateAccountResult.Data.User) {
        // Unlike the messaging-event intent path, this builds a RemoteMessage from the push's
        // pairs and calls onMessageReceived directly.
        val push = Backend.server.lastPush(student.phone)
        assertEquals("LESSON_ENDED", push["notify_type"])
        Robolectric.buildService(FirebaseMessaging::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { push.forEach { (k, v) -> putString(k, v) } }))
    }

    @Test
    fun anEndedCardLessonIsChargedToARecurringCardOrPaidThroughACheckout() {
        val student = Backend.signIn(app, "customer", "Sara")
        val (visa, mada) = listOf("VISA", "MADA").map { savedCard(student, it) }
        val teacher = teacher()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        val order = endedLesson(student, teacher, card = visa)
        // Approving recurring charges on the Visa lets the server charge it when the app handles
        // the lesson-ended push.
        Backend.server.approveRecurring(visa)
        lessonEndedPush(student)
        Backend.waitFor("the paid message") { toast() == main.getString(R.string.paid_successfully) }
        // amount_paid equal to payment_amount_due shows the whole lesson was charged.
        val seen = api.getOrders("${BaseApi.url}orders?order_id=$order", bearer(student)).blockingFirst().data!!.orders!!.first()!!
        assertEquals(seen.payment_amount_due, seen.amount_paid)
        assertEquals(0.0, debt(student), 0.001)

        // The Mada card has no recurring approval, so this push must lead to the brand dialog
        // instead of a direct charge.
        endedLesson(student, teacher, card = mada, bid = "70")
        assertTrue(debt(student) > 0)
        lessonEndedPush(student)
        // the student leaves before the checkout id arrives, then pays from the home he opens next
        pickBrand("Mada").findViewById<View>(R.id.pay).performClick()
        val crashes = mutableListOf<Throwable>() // what would end the app on a phone
        // Uncaught exceptions on this thread are collected instead of ending the run; the handler
        // is removed again after settle.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // The home is destroyed before the checkout id arrives, and settle lets that late answer
        // come in.
        screen.pause().stop().destroy()
        settle()
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
        // A fresh home and a second push start the payment again from the beginning.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lessonEndedPush(student)
        pickBrand("Mada").findViewById<View>(R.id.pay).performClick()
        checkout(again, paid = true)
        Backend.waitFor("the paid message") { toast() == again.getString(R.string.paid_successful) }
        assertEquals(0.0, debt(student), 0.001)
    }
}
