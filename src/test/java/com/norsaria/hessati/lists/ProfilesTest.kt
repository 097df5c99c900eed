/*
 * Edits the student's and the teacher's own profiles through their screens, then reads the result
 * back from the server with me. Profiles are reached from the home screen's drawer header or built
 * directly. Text is typed into fields, spinners are set once their choices have loaded, and images
 * are picked by answering the screen's picker request with a JPEG written to the cache. Typed text
 * passes a debounce, so settle waits before each save. changePhone runs the whole verification
 * loop from the profile's dialog through EnterCodeActivity and feeds its result back to the
 * profile. Native graphics mode makes the written and uploaded JPEGs really decode.
 */
package com.norsaria.hessati.lists

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.norsaria.hessati.Backend
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.auth.EnterCodeActivity
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.main.profile.ProviderProfileActivity
import com.norsaria.hessati.main.profile.StudentProfileActivity
import com.norsaria.hessati.main.sheet.SubjectSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/** The student's and the teacher's own profiles: opened from the drawer header, edited, and the phone changed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding for the picked photos and documents
class ProfilesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        // A fixed device id and granted location permissions are in place before any screen of any
        // test is built.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "profiles-device")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun offline() = Lessons.goOffline()

    /**
     * Fetches the user straight from the server with the given token; either !! throws if the
     * reply has no user.
     */
    private fun me(token: String?) = ApiService.create().getUserData("Bearer $token").blockingFirst().data!!.user!!

    /** The profile the drawer header's edit link of [home] opens. */
    private fun <T : Activity> fromHeader(home: Activity, type: Class<T>): T {
        // The header's edit link must start exactly type, and its intent then builds that screen.
        home.findViewById<View>(R.id.edit).performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(type.name, opened.component!!.className)
        return Robolectric.buildActivity(type, opened).setup().get()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Lets the fields' 10 ms debounce hand the typed text to the screen. */
    private fun settle() = (System.currentTimeMillis() + 200).let { end -> Backend.waitFor("typing") { System.currentTimeMillis() > end } }

    /** The user picks an image ([side] pixels square) for [button]: the picker the screen starts answers with its file. */
    private fun Activity.pickImage(button: Int, side: Int = 40) {
        // The click must start ImagePickerActivity for a result; that picker is never run.
        findViewById<View>(button).performClick()
        val picker = shadowOf(this).nextStartedActivityForResult
        assertTrue(picker.intent.component!!.className.endsWith("ImagePickerActivity"))
        // The name carries button and side, so a second pick of the same button at another size
        // writes a separate file instead of overwriting the first.
        val file = File(cacheDir, "pick-$button-$side.jpg")
        file.outputStream().use { Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result goes back to the screen as if the picker had returned the file's Uri.
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The upload at [url] is the image of [side] pixels. */
    private fun assertUploaded(side: Int, url: String?) = URL(url).readBytes().let { assertEquals(side, BitmapFactory.decodeByteArray(it, 0, it.size).width) }

    private fun Activity.pickRow(spinner: Int, row: Int) {
        // Waits until the spinner holds more than row choices (row 2 needs at least 3), since the
        // choices may still be loading.
        Backend.waitFor("the choices of $spinner") { (findViewById<Spinner>(spinner).adapter?.count ?: 0) > row }
        findViewById<Spinner>(spinner).setSelection(row)
    }

    /** Changes the phone in the profile's dialog through the code screen; the new number comes back to the profile. */
    private fun changePhone(profile: AppCompatActivity, field: Int, button: Int, token: String?) {
        // A random eight-digit tail after 5 gives a fresh number each run, e.g. (+966) 512345678.
        // Only the part after the space, 512345678, is typed into the dialog.
        val phone = "(+966) 5${(10000000..99999999).random()}"
        profile.findViewById<View>(R.id.edit).performClick()
        val dialog = ShadowDialog.getShownDialogs().last { it is AlertDialog && it.isShowing }
        dialog.findViewById<EditText>(field).setText(phone.substringAfter(' '))
        dialog.findViewById<View>(button).performClick()
        Backend.waitFor("the code screen") { shadowOf(profile).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(profile).nextStartedActivityForResult
        // The code screen must be started with request code 589 for the profile to handle its
        // result.
        assertEquals(589, asked.requestCode)
        val screen = Robolectric.buildActivity(EnterCodeActivity::class.java, asked.intent).setup().get()
        // The server's code for the number is typed one digit per box, waiting out the debounce
        // after each.
        val code = Backend.server.codeFor(phone)!!
        listOf(R.id.code1, R.id.code2, R.id.code3, R.id.code4).forEachIndexed { i, box ->
            screen.findViewById<EditText>(box).setText(code[i].toString())
            settle()
        }
        // The code screen finishes once the code is accepted. Its result code and intent are
        // handed back to the profile, which must then show the new number, as must the server.
        Backend.waitFor("the confirmed number") { screen.isFinishing }
        shadowOf(profile).receiveResult(asked.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals(phone, profile.findViewById<TextView>(R.id.phone_number_text).text.toString())
        assertEquals(phone, me(token).phone)
    }

    @Test
    fun studentEditsTheProfileFromTheDrawerHeader() {
        val student = Backend.signIn(app, "customer", "Salma")
        // The student profile reached from MainActivity's header starts out with the signed-in
        // name.
        val profile = fromHeader(Robolectric.buildActivity(MainActivity::class.java).setup().get(), StudentProfileActivity::class.java)
        assertEquals("Salma", profile.findViewById<TextView>(R.id.full_name_text).text.toString())
        profile.type(R.id.full_name_text, "Salma Omar")
        profile.type(R.id.email_text, "salma@mail.test")
        // Gender row 2 is saved as female.
        profile.pickRow(R.id.gender_spinner, 2)
        profile.pickImage(R.id.photo_section)
        profile.pickImage(R.id.photo_section, 60) // a second pick replaces the first
        settle()
        profile.findViewById<View>(R.id.save_button).performClick()
        // Saving closes the screen. The server copy must then hold the new name, email and gender,
        // and the second, 60-pixel photo.
        Backend.waitFor("the saved profile") { profile.isFinishing }
        val saved = me(student.token)
        assertEquals(listOf("Salma Omar", "salma@mail.test", "female"), listOf(saved.name, saved.email, saved.gender))
        assertUploaded(60, saved.image)
    }

    @Test
    fun studentChangesThePhone() {
        val student = Backend.signIn(app, "customer", "Salma")
        // The student's dialog uses phone_number and verify_code, whereas the teacher's uses
        // phone_edit_text and save.
        changePhone(Robolectric.buildActivity(StudentProfileActivity::class.java).setup().get(), R.id.phone_number, R.id.verify_code, student.token)
    }

    @Test
    fun teacherEditsEveryFieldFromTheDrawerHeader() {
        val teacher = Backend.signIn(app, "service_provider", "Tamer")
        val profile = fromHeader(Robolectric.buildActivity(HomeActivity::class.java).setup().get(), ProviderProfileActivity::class.java)
        profile.type(R.id.full_name_text, "Tamer Ali")
        profile.type(R.id.email_text, "tamer@mail.test")
        profile.type(R.id.degree_text, "BSc Physics")
        profile.type(R.id.teacher_profile_text, "Ten years of teaching")
        profile.type(R.id.holder_name_text, "Tamer Ali")
        profile.type(R.id.iban_text, "SA03 8000 0000 6080 1016 7519")
        profile.type(R.id.account_number_text, "123456789012")
        // Spinner rows map to saved values: gender 1 is male, experience 3 is "3 - 5" and bank 2
        // is "2". Nationality and education level are only checked as non-empty.
        profile.pickRow(R.id.gender_spinner, 1)
        profile.pickRow(R.id.nationality_spinner, 2)
        profile.pickRow(R.id.education_level_spinner, 2)
        profile.pickRow(R.id.experience_spinner, 3)
        profile.pickRow(R.id.bank_spinner, 2)
        // Each document button and the photo get a 40-pixel image, then the CV is picked again at
        // 60.
        for (button in listOf(R.id.edit_id_card, R.id.edit_experience_certificate, R.id.edit_cv, R.id.photo_section)) profile.pickImage(button)
        profile.pickImage(R.id.edit_cv, 60) // a second pick replaces the first

        // subjects: tick the first one in the subject sheet
        profile.findViewById<View>(R.id.specialization_section).performClick()
        Backend.waitFor("the subject sheet") { profile.supportFragmentManager.fragments.any { it is SubjectSheet } }
        val subjects = (profile.supportFragmentManager.fragments.first { it is SubjectSheet } as SubjectSheet).requireView()
            .findViewById<RecyclerView>(R.id.recycler)
        Backend.waitFor("the subjects") { subjects.findViewHolderForAdapterPosition(0) != null }
        // Ticking the first subject must save exactly one subject, with id 1.
        subjects.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.subject_check).performClick()

        // address: move the map of the location dialog to the place, then confirm
        profile.findViewById<View>(R.id.change_address).performClick()
        val dialog = ShadowDialog.getShownDialogs().last { it is AlertDialog && it.isShowing }
        var moved = false
        // The dialog's own MapView is dragged to the place once its map is ready, and moved tells
        // the wait when that has happened. Confirming must save those coordinates as the latitude
        // and longitude strings.
        dialog.findViewById<MapView>(R.id.map_view).getMapAsync { it!!.deliverCameraDrag(LatLng(21.5433, 39.1728)); moved = true }
        Backend.waitFor("the map") { moved }
        dialog.findViewById<View>(R.id.ok).performClick()

        settle()
        profile.findViewById<View>(R.id.save_button).performClick()
        Backend.waitFor("the saved profile") { profile.isFinishing }
        val saved = me(teacher.token)
        assertEquals(listOf("Tamer Ali", "tamer@mail.test", "male", "BSc Physics", "Ten years of teaching", "Tamer Ali",
            "SA03 8000 0000 6080 1016 7519", "123456789012", "3 - 5", "2", "21.5433", "39.1728"),
            listOf(saved.name, saved.email, saved.gender, saved.degree, saved.profile, saved.account_holder_name, saved.iban,
                saved.account_number, saved.experience, saved.bank_name, saved.latitude, saved.longitude))
        assertEquals(listOf("1"), saved.subjects?.map { it?.subject_id })
        // Every upload must be stored under an uploads path, and the CV must be the later 60-pixel
        // one.
        assertTrue(listOf(saved.id_card, saved.experience_certificate, saved.cv, saved.image).all { it!!.contains("/uploads/") })
        assertUploaded(60, saved.cv)
        assertTrue(saved.nationality!!.isNotEmpty() && saved.education_level!!.isNotEmpty())
    }

    @Test
    fun teacherChangesThePhone() {
        val teacher = Backend.signIn(app, "service_provider", "Tamer")
        changePhone(Robolectric.buildActivity(ProviderProfileActivity::class.java).setup().get(), R.id.phone_edit_text, R.id.save, teacher.token)
    }
}
