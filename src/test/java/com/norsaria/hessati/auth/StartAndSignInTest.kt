/*
 * Robolectric tests walk the launch and phone sign-in flow screen by screen. The launcher intent
 * opens the splash, which forwards to the account screen or to one of the two homes depending on
 * the stored session. The account screen sends the phone number and opens the code screen, whose
 * four boxes submit the code. Each activity is built directly, the screens it starts are read from
 * its shadow, and Backend.waitFor polls where a server answer comes back asynchronously. Codes are
 * read back from the server through codeFor, so each test registers, signs in or requests a code
 * through Backend or the API before driving the screens.
 */
package com.norsaria.hessati.auth

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import br.com.sapereaude.maskedEditText.MaskedEditText
import com.norsaria.hessati.App
import com.norsaria.hessati.Backend
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.splash.SplashActivity
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The app's start, the phone sign-in and the code check, driven screen by screen against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    /**
     * Shared handle used only to read back the code the server issued for a phone number.
     */
    private val server = Backend.server

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call returns a later
     * start or null; callers read it once per expected start and keep the result.
     */
    private fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Reads the latest toast through its view's text, so it gives null when no toast was shown or
     * when that view is not a TextView.
     */
    private fun toast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    /**
     * Opens the splash exactly as the launcher would and returns the class name of the screen it
     * forwards to. The splash must finish at once and hand the ShowNew extra on, which the also
     * block asserts before the name is taken.
     */
    private fun splashOpens(): String? {
        val launcher = RuntimeEnvironment.getApplication().let { it.packageManager.getLaunchIntentForPackage(it.packageName)!! }
        assertEquals(SplashActivity::class.java.name, launcher.component?.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher.putExtra("ShowNew", true)).setup().get()
        assertTrue(splash.isFinishing)
        return started(splash)?.also { assertTrue(it.getBooleanExtra("ShowNew", false)) }?.component?.className
    }

    /** Types [code] into the four boxes; each box hands the focus on, the last one submits. */
    private fun typeCode(screen: EnterCodeActivity, code: String) {
        // The boxes are listed in screen order, so index i + 1 is the box that must take the focus
        // after box i; code must have at least four characters, since code[i] is read for each
        // box.
        val boxes = listOf(R.id.code1, R.id.code2, R.id.code3, R.id.code4).map { screen.findViewById<EditText>(it) }
        boxes.forEachIndexed { i, box ->
            box.setText(code[i].toString())
            // The next digit is typed only after the focus has moved; nothing is awaited after the
            // fourth box. The message is 1-based, so i = 0 waits for "box 2".
            if (i < 3) Backend.waitFor("focus on box ${i + 2}") { boxes[i + 1].isFocused }
        }
    }

    /**
     * Requests a code through the API first, so the code screen opens with a code already pending
     * for phone, then passes the number in the PhoneNumber extra as the account screen does.
     */
    private fun codeScreen(phone: String): EnterCodeActivity {
        ApiService.create().enter_phone_number(phone).blockingFirst()
        val intent = Intent(RuntimeEnvironment.getApplication(), EnterCodeActivity::class.java).putExtra("PhoneNumber", phone)
        return Robolectric.buildActivity(EnterCodeActivity::class.java, intent).setup().get()
    }

    /**
     * With no session the splash forwards to the account screen, then to MainActivity for a
     * customer and to HomeActivity for a service provider; each signIn replaces the stored
     * session, so the three checks depend on this order.
     */
    @Test
    fun startRoutesByTheStoredSession() {
        // The application must already have built Hawk and set its context before the splash reads
        // the session.
        assertTrue(Hawk.isBuilt())
        assertEquals(RuntimeEnvironment.getApplication(), App.appContext)
        assertEquals(AccountActivity::class.java.name, splashOpens())
        Backend.signIn(RuntimeEnvironment.getApplication(), "customer")
        assertEquals(MainActivity::class.java.name, splashOpens())
        Backend.signIn(RuntimeEnvironment.getApplication(), "service_provider")
        assertEquals(HomeActivity::class.java.name, splashOpens())
    }

    @Test
    fun phoneNumberAsksForACodeAndOpensTheCodeScreen() {
        val screen = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.change_language).performClick()
        // The language dialog appears only after the main looper runs; it is dismissed so the
        // phone entry below is not behind it.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()

        // Keeps the digits at indexes 3 to 11 of the new phone, dropping its first three; the
        // masked field adds the (+966) prefix itself, which the check below expects in the extra.
        val digits = Backend.newPhone().filter { it.isDigit() }.substring(3, 12)
        screen.findViewById<MaskedEditText>(R.id.phone_number).setText(digits)
        screen.findViewById<TextView>(R.id.next).performClick()
        var next: Intent? = null
        // Polled because the screen waits for the server before starting the next screen; the
        // intent is captured inside the condition because it can be taken from the queue only
        // once.
        Backend.waitFor("the code screen") { started(screen)?.also { next = it } != null }
        assertEquals(EnterCodeActivity::class.java.name, next?.component?.className)
        val phone = next!!.getStringExtra("PhoneNumber")!!
        assertEquals("(+966) $digits", phone)
        // The server must hold a four-digit code for the phone exactly as the screen formatted it.
        assertTrue(server.codeFor(phone)!!.matches(Regex("\\d{4}")))
    }

    /**
     * The resend link stays off while the countdown runs: after 10 seconds the timer reads 49, and
     * after 61 seconds in all the link is on.
     */
    @Test
    fun codeFromTheServerSignsInAfterTheTimerAndAResend() {
        val teacher = Backend.register("service_provider", "Huda")
        val screen = codeScreen(teacher.phone!!)
        val timer = screen.findViewById<TextView>(R.id.timer_text)
        val resend = screen.findViewById<TextView>(R.id.resendCode)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("49", timer.text.toString())
        assertFalse(resend.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51))
        assertTrue(resend.isEnabled)

        resend.performClick()
        // The success toast confirms the resend, after which the link is disabled again for a new
        // countdown.
        Backend.waitFor("the resent code") { toast() == screen.getString(R.string.code_sent_successfully) }
        assertFalse(resend.isEnabled)
        // The code is read from the server now, so it is the resent one.
        typeCode(screen, server.codeFor(teacher.phone!!)!!)
        var next: Intent? = null
        Backend.waitFor("the teacher home") { started(screen)?.also { next = it } != null }
        assertEquals(HomeActivity::class.java.name, next?.component?.className)
        val token = Hawk.get<String>("Token")
        // Signing in must store a new Bearer token, different from the one registration returned.
        assertTrue(token.startsWith("Bearer ") && token != "Bearer ${teacher.token}")
        val local = DatabaseHelper.getHelper(screen).getLocalUser()!!
        assertEquals(teacher.user_id, local.id)
        // The local user row keeps the same token, compared without regard to case.
        assertEquals(token.lowercase(), local.token.lowercase())
        // getUserData is called with no token, and the name it returns confirms that the stored
        // session reaches the server.
        assertEquals("Huda", ApiService.create().getUserData().blockingFirst().data?.user?.name)
    }

    /**
     * An empty field and a four-digit number are each refused by a toast, and no screen is
     * started.
     */
    @Test
    fun refusedNumbersAndCodesAndANewPhone() {
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val field = account.findViewById<MaskedEditText>(R.id.phone_number)
        account.findViewById<TextView>(R.id.next).performClick()
        assertEquals(account.getString(R.string.phone_number_is_required), toast())
        field.setText("5123")
        account.findViewById<TextView>(R.id.next).performClick()
        assertEquals(account.getString(R.string.number_invalid), toast())
        assertEquals(null, started(account))

        val phone = Backend.newPhone()
        val screen = codeScreen(phone)
        val code = server.codeFor(phone)!!
        // Chooses a wrong code that cannot match: 4321 when the server issued 1234, otherwise
        // 1234.
        typeCode(screen, if (code == "1234") "4321" else "1234")
        Backend.waitFor("the code error") { toast() == screen.getString(R.string.code_error) }
        // After a wrong code the first box is cleared and the screen stays put.
        assertEquals("", screen.findViewById<EditText>(R.id.code1).text.toString())
        assertEquals(null, started(screen))
        typeCode(screen, code)
        var next: Intent? = null
        Backend.waitFor("registration") { started(screen)?.also { next = it } != null }
        // A phone with no account goes on to MainProfileActivity for registration, carrying the
        // same phone.
        assertEquals(MainProfileActivity::class.java.name, next?.component?.className)
        assertEquals(phone, next?.getStringExtra("PhoneNumber"))
    }
}
