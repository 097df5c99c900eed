/*
 * Robolectric tests open the student or teacher home with a signed-in session and drive each
 * drawer item through the NavigationView menu: counters, the contact and suggestion forms, the
 * language change, sharing, the store-update check, the upgrade to teacher and sign-out. Each test
 * signs in through Backend before building its home, because the home reads the stored session
 * when it is created. Tests then wait for server answers with Backend.waitFor, take the
 * AlertDialog that is showing and walk its view tree for fields and buttons. sessionEndedAt checks
 * afterwards that the account screen was started, the token and local user are gone, and the
 * server refuses the old token.
 */
package com.norsaria.hessati.extras

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.omarhaj.core.session.ChatSDK
import com.github.javiersantos.appupdater.AppUpdater
import com.google.android.material.navigation.NavigationView
import com.norsaria.hessati.Backend
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.splash.SplashActivity
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.getLocalizedString
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The drawer extras of both homes, each through the drawer's own menu, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DrawerExtrasTest {
    /**
     * A getter rather than a stored value, so each use reads the current test's application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        // Every test runs with the same fixed ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    private fun student(): MainActivity {
        Backend.signIn(app, "customer")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun teacher(): HomeActivity {
        Backend.signIn(app, "service_provider")
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * performIdentifierAction runs the item's action as a tap on the drawer would; Backend.waitFor
     * is then called with a condition that is already met.
     */
    private fun Activity.menu(id: Int) {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        Backend.waitFor("the drawer's action") { true }
    }

    /**
     * Reads the number shown in the menu item's action view; that view must be a TextView.
     */
    private fun Activity.counter(id: Int) =
        (findViewById<NavigationView>(R.id.nav_view).menu.findItem(id).actionView as TextView).text.toString()

    private fun toast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    private fun waitForToast(text: String) = Backend.waitFor("toast \"$text\"") { toast() == text }

    /**
     * Takes the most recently shown AlertDialog that is still showing; last throws when there is
     * none.
     */
    private fun dialog() = ShadowDialog.getShownDialogs().last { it is AlertDialog && it.isShowing } as AlertDialog

    /**
     * Walks the dialog's window depth-first from its decor view and collects every view of type in
     * layout order; tests destructure this list, so the first EditText found is taken as the
     * subject or title.
     */
    private fun <T : View> Dialog.all(type: Class<T>): List<T> {
        val out = mutableListOf<T>()
        fun walk(v: View) {
            if (type.isInstance(v)) out += type.cast(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(window!!.decorView)
        return out
    }

    private fun sessionEndedAt(activity: Activity, token: String?) {
        // generateSequence drains every queued start until nextStartedActivity returns null, so
        // the account screen is found even when other screens were started before it.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == AccountActivity::class.java.name })
        assertNull(Hawk.get<String>("Token", null))
        assertNull(DatabaseHelper.getHelper(app).getLocalUser())
        // The old token, sent explicitly, must now be answered with the token_invalid error.
        assertEquals("token_invalid", ApiService.create().getUserData("Bearer $token").blockingFirst().errors?.global)
    }

    /**
     * The counters appear only after the server answers, so the test waits on the menu text; a new
     * account shows zero everywhere.
     */
    @Test
    fun drawerCountersComeFromTheServer() {
        val main = student()
        Backend.waitFor("the student's counters") { main.counter(R.id.schedule_lessons) == "0" }
        assertEquals("0 SAR", main.findViewById<TextView>(R.id.total_spent).text.toString())

        val home = teacher()
        Backend.waitFor("the teacher's counters") { home.counter(R.id.offers) == "0" }
        assertEquals("0", home.counter(R.id.current_order))
        assertEquals("0", home.counter(R.id.schedule_lessons))
    }

    @Test
    fun contactUsSendsTheMessageAndRefusesAnEmptyOne() {
        val main = student()
        main.menu(R.id.connect_us)
        val form = dialog()
        val (subject, message) = form.all(EditText::class.java)
        // Submitting with both fields empty shows the subject error and leaves the form open.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(main.getString(R.string.subject_required), toast())
        assertTrue(form.isShowing)

        subject.setText("Lesson times")
        message.setText("Can lessons start at 7 am?")
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // With both fields filled, the success toast follows the server's answer and the form
        // closes.
        waitForToast(main.getString(R.string.label_success))
        assertFalse(form.isShowing)
    }

    @Test
    fun suggestSubjectSendsTheChosenCategory() {
        val home = teacher()
        home.menu(R.id.suggest)
        // The suggestion form appears only once the categories have been fetched, so the test
        // waits for a showing AlertDialog.
        Backend.waitFor("the categories") { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        val form = dialog()
        val (title, notes) = form.all(EditText::class.java)
        title.setText("Astronomy")
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A title without a category is refused.
        assertEquals(home.getString(R.string.choose_category), toast())

        // setSelection(2) picks the third spinner entry; the selection callback runs on the
        // looper, so the test passes through waitFor before going on.
        form.all(Spinner::class.java).single().setSelection(2)
        Backend.waitFor("the category pick") { true }
        notes.setText("Stars and planets")
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForToast(home.getString(R.string.suggestUsMsg))
        assertFalse(form.isShowing)
    }

    @Test
    fun changeLanguageRestartsTheAppInTheChosenLocale() {
        // Robolectric lays its own device configuration over the application's resources after App.attachBaseContext
        // has put them in the saved language (Arabic by default); a device keeps them: put the language back.
        app.resources.updateConfiguration(Configuration().apply { setLocale(Locale(LocaleManager.getLanguage(app))) }, null)
        val main = student()
        val english = getLocalizedString(app, "en", R.string.change_language)
        // Before the change the string is the Arabic one.
        assertEquals(getLocalizedString(app, "ar", R.string.change_language), main.getString(R.string.change_language))
        main.menu(R.id.language)
        // The English row is found by the language's own name in English.
        dialog().all(TextView::class.java).single { it.text == Locale("en").getDisplayLanguage(Locale("en")) }.performClick()
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        Backend.waitFor("the restart") { shadowOf(main).peekNextStartedActivity()?.component?.className == SplashActivity::class.java.name }
        val restart = shadowOf(main).nextStartedActivity
        // Only the NEW_TASK and CLEAR_TASK bits are compared; the mask ignores any other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertEquals("en", LocaleManager.getLanguage(app))
        // The choice is saved both by LocaleManager and under Lang in Hawk.
        assertEquals("en", Hawk.get<String>("Lang"))
        // A home built after the change shows the English string in its own resources and in the
        // drawer's menu title.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(english, again.getString(R.string.change_language))
        assertEquals(english, again.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.language).title.toString())
    }

    /**
     * The share item starts a chooser that wraps an ACTION_SEND whose text ends with the store
     * details path for this package.
     */
    @Test
    fun shareTheAppOffersTheStoreLink() {
        val home = teacher()
        home.menu(R.id.share_the_app)
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=" + app.packageName))
    }

    @Test
    fun updateCheckOffersANewerStoreVersion() {
        // The newer version is published before the home is built, because the update check runs
        // while the home starts; finally sets it back to 0 so later tests are not offered an
        // update.
        try {
            AppUpdater.publishStoreVersion(app.packageName, "1.1")
            val home = teacher()
            // The offer is a framework AlertDialog, not the AppCompat one, and it must be the only
            // one shown.
            val offer = ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>().single()
            assertEquals(home.getString(R.string.update), offer.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Accepting it opens this package's store page once the looper has run.
            assertEquals("market://details?id=" + app.packageName, shadowOf(home).nextStartedActivity.dataString)
        } finally {
            AppUpdater.publishStoreVersion(app.packageName, "0")
        }
    }

    @Test
    fun upgradeToTeacherRemovesTheAccountAfterConfirmation() {
        val main = student()
        // The raw token is kept to show afterwards that the server no longer accepts it.
        val token = Hawk.get<String>("Token").removePrefix("Bearer ")
        main.menu(R.id.update_to_teacher)
        // btnDialog is the confirm button of the upgrade dialog.
        dialog().findViewById<View>(R.id.btnDialog)!!.performClick()
        waitForToast(main.getString(R.string.your_account_delete_successful))
        sessionEndedAt(main, token)
    }

    /**
     * The same steps run for both homes; each pass signs in again, so it does not depend on the
     * previous pass's sign-out.
     */
    @Test
    fun signOutFromEitherDrawerEndsTheSession() {
        for (side in listOf("student", "teacher")) {
            val home = if (side == "student") student() else teacher()
            val token = Hawk.get<String>("Token").removePrefix("Bearer ")
            // Sign-out must also end the chat session, so the test first waits until the chat has
            // signed in during this session.
            Backend.waitFor("the chat sign-in of the $side") { ChatSDK.auth().isAuthenticatedThisSession }
            home.menu(R.id.sign_out)
            // Cancelling the first dialog must leave the chat signed in.
            dialog().findViewById<View>(R.id.cancel)!!.performClick()
            assertTrue(ChatSDK.auth().isAuthenticated)
            home.menu(R.id.sign_out)
            // The confirm button has a different id in the student's and the teacher's dialogs.
            dialog().findViewById<View>(if (side == "student") R.id.btnDialog else R.id.done)!!.performClick()
            // The token is cleared only after the server answers, so the test polls Hawk.
            Backend.waitFor("the $side's sign-out") { Hawk.get<String>("Token", null) == null }
            sessionEndedAt(home, token)
            assertFalse(ChatSDK.auth().isAuthenticated)
        }
    }
}
