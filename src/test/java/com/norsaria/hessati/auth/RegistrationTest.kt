package com.norsaria.hessati.auth

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.norsaria.hessati.Backend
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.VertifyCodeModel
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.main.sheet.SubjectSheet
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.time.Duration

/** Registration of a verified phone and the teacher's profile with documents, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegistrationTest {
    /**
     * Reading this property makes sure the server runs and the app points at it before any test
     * body.
     */
    private val server = Backend.server

    /**
     * This works because showToast gives every toast a TextView as its view.
     */
    private fun toast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    /** Lets the debounced text watchers and posted work run. */
    private fun settle() {
        // Real time passes first, then the queued main-thread tasks run.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each channel becomes above or below 128, so pure red gives [true, false, false]. Small JPEG
     * colour shifts still compare equal.
     */
    private fun Int.channels() = listOf(Color.red(this), Color.green(this), Color.blue(this)).map { it > 128 }

    private fun nextOf(screen: Activity, what: String): Intent {
        var next: Intent? = null
        // implicit intents (the picker's gallery request) are not screens of the app
        Backend.waitFor(what) { shadowOf(screen).nextStartedActivity?.takeIf { it.component != null }?.also { next = it } != null }
        return next!!
    }

    /** A phone verified as EnterCodeActivity leaves it, and the registration screen it opens. */
    private fun profileScreen(phone: String = Backend.newPhone()): MainProfileActivity {
        // The phone is registered and verified on the server first, so the later update_account
        // call is accepted.
        val api = ApiService.create()
        api.enter_phone_number(phone).blockingFirst()
        api.verify_code(VertifyCodeModel(phone, server.codeFor(phone))).blockingFirst()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainProfileActivity::class.java).putExtra("PhoneNumber", phone)
        return Robolectric.buildActivity(MainProfileActivity::class.java, intent).setup().get()
    }

    /** Fills the form; row 0 of a spinner is its hint, so 0 leaves it unchosen. */
    private fun fill(screen: MainProfileActivity, type: Int, name: String, terms: Boolean = true) {
        // In these tests row 1 makes a customer and row 2 a service provider.
        screen.findViewById<Spinner>(R.id.user_type_spinner).setSelection(type)
        // Gender row 2 is stored as "female", as the first test checks.
        screen.findViewById<Spinner>(R.id.gender_spinner).setSelection(2)
        screen.findViewById<EditText>(R.id.full_name_text).setText(name)
        screen.findViewById<EditText>(R.id.email_text).setText("${name.lowercase()}@mail.test")
        // performClick toggles the box, so terms = false leaves it in its current state and does
        // not clear it.
        if (terms) screen.findViewById<CheckBox>(R.id.checkbox).performClick()
        settle()
        screen.findViewById<View>(R.id.submit_button).performClick()
    }

    private fun teacherProfileScreen(name: String): UpdateProfileActivity {
        val form = profileScreen()
        fill(form, 2, name)
        val next = nextOf(form, "the teacher's profile")
        assertEquals(UpdateProfileActivity::class.java.name, next.component?.className)
        val screen = Robolectric.buildActivity(UpdateProfileActivity::class.java, next).setup().get()
        val lists = listOf(R.id.nationality_spinner, R.id.bank_spinner, R.id.degree_spinner).map { screen.findViewById<Spinner>(it) }
        // A count above 1 means each spinner has rows beyond the hint, so the lists have loaded.
        Backend.waitFor("the reference lists") { lists.all { (it.adapter?.count ?: 0) > 1 } }
        return screen
    }

    /** Picks an image for a document through the image picker and the device's gallery. */
    private fun pickDocument(screen: UpdateProfileActivity, button: Int, color: Int) {
        screen.findViewById<View>(button).performClick()
        // The button starts the picker for a result. That request intent is kept so the picker's
        // result can be sent back to it.
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, pick).setup().get()
        (picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        val gallery = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        val image = File(screen.cacheDir, "gallery-$button.png")
        // The image is a solid 1600×1200 colour. It is not square, so the later square check
        // proves the picker cropped it.
        image.outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The fake gallery result is fed to the picker, which must then finish with RESULT_OK.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        // The looper clock moves one second, so work the screen posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun studentLandsOnTheStudentHomeAndTeacherOnTheProfile() {
        val student = profileScreen()
        fill(student, 1, "Salma")
        assertEquals(MainActivity::class.java.name, nextOf(student, "the student home").component?.className)
        val user = ApiService.create().getUserData().blockingFirst().data?.user
        assertEquals(listOf("customer", "Salma", "salma@mail.test", "female"), listOf(user?.type, user?.name, user?.email, user?.gender))
        // The student path sets the Register flag in Hawk.
        assertTrue(Hawk.get<Boolean>("Register"))

        val teacher = profileScreen()
        fill(teacher, 2, "Omar")
        val next = nextOf(teacher, "the teacher's profile")
        assertEquals(UpdateProfileActivity::class.java.name, next.component?.className)
        // The data extra carries the user as JSON, and its type must be service_provider.
        assertTrue(next.getStringExtra("data")!!.contains("\"type\":\"service_provider\""))
        assertEquals("service_provider", ApiService.create().getUserData().blockingFirst().data?.user?.type)
    }

    @Test
    fun teacherCompletesTheProfileWithDocuments() {
        val screen = teacherProfileScreen("Nora")
        for (id in listOf(R.id.nationality_spinner, R.id.bank_spinner, R.id.degree_spinner))
            // Row 1 is the first real entry after the hint.
            screen.findViewById<Spinner>(id).setSelection(1)
        // Experience row 5 is stored as "+10", as checked below.
        screen.findViewById<Spinner>(R.id.experience_spinner).setSelection(5)
        screen.findViewById<View>(R.id.specialization_section).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = screen.supportFragmentManager.findFragmentByTag("bottomSheetDialog") as SubjectSheet
        val rows = sheet.requireView().findViewById<RecyclerView>(R.id.recycler)
        Backend.waitFor("the subjects") { rows.childCount > 0 }
        val subject = rows.getChildAt(0).findViewById<CheckBox>(R.id.subject_check)
        subject.performClick()
        // The display shows the subject name with '/' turned into '\', followed by " , " and a
        // newline.
        assertEquals("${subject.text.toString().replace('/', '\\')} , \n", screen.findViewById<TextView>(R.id.specialization_text_display).text.toString())
        sheet.dismiss()
        // This 22-digit entry is stored as "SA12 3456 7890 1234 5678 9012": "SA" plus the digits
        // in groups of four.
        screen.findViewById<EditText>(R.id.iban_text).setText("1234567890123456789012")
        screen.findViewById<EditText>(R.id.holder_name_text).setText("Nora Ali")
        pickDocument(screen, R.id.edit_id_card, Color.RED)
        pickDocument(screen, R.id.edit_experience_certificate, Color.GREEN)
        pickDocument(screen, R.id.edit_cv, Color.BLUE)
        settle()
        screen.findViewById<View>(R.id.save_button).performClick()

        assertEquals(HomeActivity::class.java.name, nextOf(screen, "the teacher home").component?.className)
        val user = ApiService.create().getUserData().blockingFirst().data?.user!!
        assertEquals("SA12 3456 7890 1234 5678 9012", user.iban)
        assertEquals(listOf("Nora Ali", "+10"), listOf(user.account_holder_name, user.experience))
        assertEquals(1, user.subjects?.size)
        assertFalse(user.nationality.isNullOrEmpty() || user.education_level.isNullOrEmpty() || user.bank == null)
        // each document is its own picked image, cropped square by the picker, JPEG after Compressor
        val uploads = listOf(user.id_card to Color.RED, user.experience_certificate to Color.GREEN, user.cv to Color.BLUE)
        for ((url, color) in uploads) {
            // Each stored document is downloaded by its URL so its pixels can be checked.
            val bytes = OkHttpClient().newCall(Request.Builder().url(url!!).build()).execute().body()!!.bytes()
            val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            assertEquals(image.width, image.height)
            assertEquals(color.channels(), image.getPixel(image.width / 2, image.height / 2).channels())
        }
    }

    @Test
    fun missingFieldsAndABadIbanAreRefused() {
        val form = profileScreen()
        // Type row 0 is the hint, so the first rule to fail is the missing type.
        fill(form, 0, "Adel")
        assertEquals(form.getString(R.string.type_is_required), toast())
        // The first fill already checked the box, and terms = false leaves it checked, so the
        // empty name is what gets refused.
        fill(form, 1, "", terms = false)
        assertEquals(form.getString(R.string.full_name_is_required), toast())
        // This third click unchecks the box, and with the box unchecked submit is disabled.
        form.findViewById<CheckBox>(R.id.checkbox).performClick()
        assertFalse(form.findViewById<View>(R.id.submit_button).isEnabled)

        val screen = teacherProfileScreen("Adel")
        val save = screen.findViewById<View>(R.id.save_button)
        screen.findViewById<EditText>(R.id.iban_text).setText("12345")
        settle()
        save.performClick()
        assertEquals(screen.getString(R.string.iban_error), toast())
        // An empty IBAN gets past the IBAN check, so the missing ID card image is reported next.
        screen.findViewById<EditText>(R.id.iban_text).setText("")
        settle()
        save.performClick()
        assertEquals(screen.getString(R.string.image_id_card_required), toast())
        // None of the refused saves started another screen.
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }
}
