/*
 * Lets a user complete their account profile and attach three required images before entering the
 * app. onCreate loads the user from a JSON intent extra or from local storage, starts three
 * concurrent lookups (countries, banks, education levels) whose replies fill spinners, and wires
 * text fields whose debounced edits are written straight into userModel. Spinner choices, the
 * subject sheet and picked images collect into userModel, chooseSubjects and the three file lists.
 * updateProfile validates that shared state and sends it as one multipart request. On success it
 * stores the returned user in Hawk and the local database, then opens the home screen for the
 * user's type. An invalid-token reply from any request clears the stored session and returns to
 * AccountActivity.
 */
package com.norsaria.hessati.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toFile
import br.com.sapereaude.maskedEditText.MaskedEditText
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.gson.Gson
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.BanksResult
import com.norsaria.hessati.api.model.CountryResult
import com.norsaria.hessati.api.model.EducationLevelsResult
import com.norsaria.hessati.api.model.SubjectsResult
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.main.sheet.SubjectSheet
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.loadFittedImage
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner.Callback
import com.orhanobut.hawk.Hawk
import id.zelory.compressor.Compressor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UpdateProfileActivity : AppCompatActivity() {
    /**
     * Held in a field because the countries callback disposes its own subscription through it; the
     * other lookups capture a local variable for the same purpose.
     */
    private var disposableNationality: Disposable? = null

    /**
     * Which image slot the picker was opened for: 1 ID card, 2 experience certificate, 3 CV. start
     * sets it and the result callback reads it; it stays 0 until a picker is opened.
     */
    private var selectedImage = 0
    /**
     * Placeholder with all 34 fields null, so the callbacks have an object to write into; onCreate
     * replaces it before any view is wired.
     */
    private var userModel: UpdateAccountResult.Data.User? = UpdateAccountResult.Data.User(
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null
    )
    /**
     * Picked image files per slot; updateProfile requires each list to be non-empty and uploads
     * the file at index 0.
     */
    private var image_id_card_text: MutableList<File> = ArrayList()
    private var image_experience_certificate_text: MutableList<File> = ArrayList()
    private var image_cv_text: MutableList<File> = ArrayList()

    /**
     * Subjects ticked in the subject sheet; their subject_id values are sent as the subjects list.
     */
    private var chooseSubjects: MutableList<SubjectsResult.Data.Subject?> = ArrayList()

    /**
     * Lookup lists from the server. A spinner position is used as an index into the matching list,
     * which works because each spinner's labels are mapped from that same list in the same order.
     */
    private var countries: List<CountryResult.Data.Country?>? = ArrayList()
    private var banks: List<BanksResult.Data.Bank?>? = ArrayList()
    private var educationsLevel: List<EducationLevelsResult.Data.EducationLevel?>? = ArrayList()

    /**
     * Accepts SA followed by 22 digits, grouped as 2 then five groups of 4, each group optionally
     * preceded by one space. Regex.matches needs the whole string to match, so "SA12 3456 7890
     * 1234 5678 9012" and "SA1234567890123456789012" pass, while any trailing text fails.
     */
    var IBAN_regular = "^SA(?:[ ]?[0-9]{2})(?:[ ]?[0-9]{4}){5}".toRegex()
    var ACCOUNT_NUMBER_regular = "^[0-9]{12,13}".toRegex()


    /**
     * Wraps the base context with the saved app language, so resources loaded by this screen use
     * it.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }


    override fun onResume() {
        super.onResume()
        // The screen in front, where dialogs from pushes (e.g. an order canceled) are shown.
        App.currentDisplayedActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_profile)

        // A JSON user passed by the previous screen takes priority; a null or empty extra falls
        // back to the user stored by getUser.
        val user = intent.getStringExtra("data")
        userModel = if (user.isNullOrEmpty()) {
            com.norsaria.hessati.utils.getUser()
        } else {
            Gson().fromJson(user, UpdateAccountResult.Data.User::class.java)
        }


        // The three lookups run concurrently, and each one fills its spinner whenever its reply
        // arrives, in any order.
        getNationality()
        getBanks()
        getEducationsLevel()

        // Experience uses fixed labels, so its spinner is ready at once, unlike the three
        // server-backed ones.
        initExperienceSpinner()
        // Runs after userModel is set, because it copies name and email into the fields and its
        // watchers write back into that object.
        initView()
    }


    /**
     * Back does nothing here, so the screen is left through a successful save or a session reset
     * rather than by going back.
     */
    override fun onBackPressed() {
        // disable back button
    }
    private fun initView() {
        findViewById<Button>(R.id.save_button).setOnClickListener { updateProfile() }

        // Each section opens the picker with its slot number, which decides the list and the
        // preview that the result goes to.
        findViewById<LinearLayout>(R.id.edit_id_card).setOnClickListener {
            start(1)
        }
        findViewById<LinearLayout>(R.id.edit_experience_certificate).setOnClickListener {
            start(2)
        }
        findViewById<LinearLayout>(R.id.edit_cv).setOnClickListener {
            start(3)
        }
        // fill the data in the view screen
        findViewById<EditText>(R.id.full_name_text).setText(userModel?.name)
        findViewById<EditText>(R.id.email_text).setText(userModel?.email)




        // The sheet reports one subject at a time. A checked subject is appended and anything else
        // is removed, and then the whole label is rebuilt from chooseSubjects.
        val sheet = SubjectSheet.getInstance(this@UpdateProfileActivity, false) { model ->
            if (model != null && model.isCheck)
                chooseSubjects.add(model)
            else
                chooseSubjects.remove(model)

            // Example: category Math with subject Algebra adds "Math\Algebra , " and a newline for
            // each chosen subject.
            var text = ""
            for (subject in chooseSubjects)
                text += "${subject?.category?.name}\\${subject?.name} , \n"


            (findViewById<TextView>(R.id.specialization_text_display)).text = text
        }
        findViewById<RelativeLayout>(R.id.specialization_section).setOnClickListener {
            runOnUiThread {
                sheet.show(
                    this@UpdateProfileActivity.supportFragmentManager, "bottomSheetDialog"
                )
            }
        }


        // RxBinding emits the current text on subscription and then each edit. After a 10 ms
        // debounce, the trimmed value replaces the matching userModel field, so updateProfile
        // reads typed values from userModel rather than from the views.
        findViewById<EditText>(R.id.full_name_text).textChangeEvents().debounce(10, TimeUnit.MILLISECONDS).observeOn(
            AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()).subscribe { textViewTextChangeEvent ->
            val text = textViewTextChangeEvent?.text.toString()
            userModel?.name = text.trim()
        }
        findViewById<EditText>(R.id.email_text).textChangeEvents().debounce(10, TimeUnit.MILLISECONDS).observeOn(
            AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()).subscribe { textViewTextChangeEvent ->
            val text = textViewTextChangeEvent?.text.toString()
            userModel?.email = text.trim()
        }
        // The field with id specialization feeds userModel.degree.
        findViewById<EditText>(R.id.specialization).textChangeEvents().debounce(10, TimeUnit.MILLISECONDS).observeOn(
            AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()).subscribe { textViewTextChangeEvent ->
            userModel?.degree = textViewTextChangeEvent?.text.toString().trim()
        }
        findViewById<EditText>(R.id.holder_name_text).textChangeEvents().debounce(10, TimeUnit.MILLISECONDS).observeOn(
            AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe { textViewTextChangeEvent ->
            userModel?.account_holder_name = textViewTextChangeEvent?.text.toString().trim()
        }
        // The masked IBAN text is stored untrimmed; updateProfile handles the unfilled mask value
        // and checks the format.
        findViewById<MaskedEditText>(R.id.iban_text).textChangeEvents().debounce(10, TimeUnit.MILLISECONDS).observeOn(
            AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe { textViewTextChangeEvent ->
            userModel?.iban = textViewTextChangeEvent?.text.toString()

        }
        findViewById<EditText>(R.id.account_number_text).textChangeEvents().debounce(10, TimeUnit.MILLISECONDS).observeOn(
            AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()).subscribe { textViewTextChangeEvent ->
            userModel?.account_number = textViewTextChangeEvent?.text.toString().trim()
        }

        findViewById<EditText>(R.id.teacher_profile_text).textChangeEvents().debounce(10, TimeUnit.MILLISECONDS).observeOn(
            AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe { textViewTextChangeEvent ->
            userModel?.profile = textViewTextChangeEvent?.text.toString().trim()
        }
    }
    /**
     * Labels are the level values, while the selection stores the matching key as text, so the
     * user sees the value and the server receives the key.
     */
    private fun initEducationSpinner() {

        val degreeSpinner = findViewById<Spinner>(R.id.degree_spinner)
        val defaultHintText: String = resources.getString(R.string.degree)
        val data: MutableList<String?> =
            if (educationsLevel != null) educationsLevel!!.map { m -> m?.value }.toMutableList() else ArrayList()
        val adapter = getDefaultSpinnerAdapter(this, defaultHintText, data)

        class MyCallback : Callback {

            override fun onItemSelected(position: Int) {
                userModel?.education_level = educationsLevel?.get(position)?.key.toString()
            }

        }

        val color = resources.getColor(R.color.colorHint)
        NorsariaSpinner(degreeSpinner, adapter, MyCallback(), color)
    }

    /**
     * Subscribes on io and delivers on the main thread. The callback disposes its own subscription
     * through the captured variable, which is assigned before the queued main-thread callback can
     * run.
     */
    private fun getEducationsLevel() {
        var disposable: Disposable? = null
        disposable = ApiService.create().getEducationLevels().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged().subscribe({ result ->
                if (result?.message == "success") {
                    // A null data or list leaves educationsLevel null, and the spinner is then
                    // built with only its hint.
                    educationsLevel = result.data?.education_levels
                    initEducationSpinner()
                } else {
                    // An invalid token wipes the stored session in the database and in Hawk, then
                    // clears the task and opens AccountActivity. Any other failure message gets no
                    // response.
                    if (result?.errors?.global == "token_invalid") {
                        DatabaseHelper.getHelper(this).deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        showToast(resources.getString(R.string.token_not_provided))
                        finishAffinity()
                        startActivity(Intent(this, AccountActivity::class.java))
                        animateStart(this)
                    }
                }
                disposable?.dispose()
            }, {
                // On a network or parsing error, the subscription is disposed and the loading
                // indicator dismissed, and the spinner is left unbuilt.
                disposable?.dispose()
                dissmisLoading(this)
            })
    }

    private fun getBanks() {
        showLoading()
        var disposable: Disposable? = null
        disposable = ApiService.create().getBanks().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged().subscribe({ result ->
                dissmisLoading(this)
                if (result?.message == "success") {
                    banks = result.data?.banks
                    initBankSpinner()
                } else {
                    if (result?.errors?.global == "token_invalid") {
                        DatabaseHelper.getHelper(this).deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        showToast(resources.getString(R.string.token_not_provided))
                        finishAffinity()
                        startActivity(Intent(this, AccountActivity::class.java))
                        animateStart(this)
                    }
                }
                disposable?.dispose()
            }, {
                disposable?.dispose()
                dissmisLoading(this)
            })
    }

    private fun initBankSpinner() {
        val bankSpinner = findViewById<Spinner>(R.id.bank_spinner)

        val defaultHintText: String = resources.getString(R.string.choose_bank)
        val data: MutableList<String?> =
            if (banks != null) banks!!.map { m -> m?.name }.toMutableList() else ArrayList()
        val adapter = getDefaultSpinnerAdapter(this, defaultHintText, data)

        class MyCallback : Callback {
            override fun onItemSelected(position: Int) {
                // Stores the chosen bank's bank_id in bank_name and shows that bank's logo in
                // flag_image.
                userModel?.bank_name = banks?.get(position)?.bank_id.toString()

                findViewById<ImageView>(R.id.flag_image).loadFittedImage(banks?.get(position)?.logo)
            }
        }

        val color = resources.getColor(R.color.colorHint)
        NorsariaSpinner(bankSpinner, adapter, MyCallback(), color)
    }

    private fun getNationality() {
        showLoading()

        // Same flow as getBanks, but the subscription is kept in a field that the callbacks
        // dispose through.
        disposableNationality =
            ApiService.create().getCountries().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .subscribe({ result ->
                    dissmisLoading(this)
                    if (result?.message == "success") {
                        countries = result.data?.countries
                        initCountrySpinner()
                    } else {
                        if (result?.errors?.global == "token_invalid") {
                            DatabaseHelper.getHelper(this).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this, AccountActivity::class.java))
                            animateStart(this)
                        }
                    }
                    disposableNationality?.dispose()
                }, {
                    disposableNationality?.dispose()
                    dissmisLoading(this)
                })
    }

    private fun initCountrySpinner() {
        val spinner = findViewById<Spinner>(R.id.nationality_spinner)

        val defaultHintText: String = resources.getString(R.string.choose_nationality)
        val data: MutableList<String?> =
            if (countries != null) countries!!.map { m -> m?.name }.toMutableList() else ArrayList()
        val adapter = getDefaultSpinnerAdapter(this, defaultHintText, data)

        class MyCallback : Callback {
            override fun onItemSelected(position: Int) {
                // The chosen country's country_id becomes the nationality sent to the server.
                userModel?.nationality = countries?.get(position)?.country_id.toString()
            }
        }

        val color = resources.getColor(R.color.colorHint)
        NorsariaSpinner(spinner, adapter, MyCallback(), color)

    }


    private fun initExperienceSpinner() {
        // The stored experience value is the label text itself, e.g. choosing the third entry sets
        // experience to "3 - 5".
        val data = mutableListOf("0 - 1", "1 - 3", "3 - 5", "5 - 10", "+10")
        val experienceSpinner = findViewById<Spinner>(R.id.experience_spinner)

        val defaultHintText: String = resources.getString(R.string.choose_experience_year)
        val adapter = getDefaultSpinnerAdapter(this, defaultHintText, data)

        class MyCallback : Callback {
            override fun onItemSelected(position: Int) {
                // The callback's position already skips the hint row, so it indexes the labels.
                userModel?.experience = data[position]
            }
        }
        val color = resources.getColor(R.color.colorHint)
        NorsariaSpinner(experienceSpinner, adapter, MyCallback(), color)
    }


    /**
     * function to update the user profile
     */
    private fun updateProfile() {
        // check if the user data are validated or not
        if (userModel?.iban == "SA ##  ### # ## ## # ###  ####") userModel!!.iban = ""
        // The line above clears an IBAN equal to the unfilled mask pattern, so an untouched field
        // counts as blank. A blank IBAN skips the check; any other value must fully match
        // IBAN_regular or the save stops with a warning.
        if (!userModel?.iban.isNullOrEmpty() && !IBAN_regular.matches(userModel?.iban ?: "")) {
            showToast(resources.getString(R.string.iban_error), ToastableType.Warning)
            return
        }

        when {
            // Checks run in this order and stop at the first failure, so one message is shown per
            // tap. type comes from the loaded user, as no field on this screen sets it.
            image_id_card_text.size == 0 -> {
                showToast(resources.getString(R.string.image_id_card_required), ToastableType.Warning)
                return
            }
            image_experience_certificate_text.size == 0 -> {
                showToast(resources.getString(R.string.image_experience_certificate_required), ToastableType.Warning)
                return
            }
            image_cv_text.size == 0 -> {
                showToast(resources.getString(R.string.image_cv_required), ToastableType.Warning)
                return
            }
            userModel?.type.isNullOrEmpty() -> {
                showToast(resources.getString(R.string.type_is_required))
                return
            }
            userModel?.name.isNullOrEmpty() -> {
                showToast(resources.getString(R.string.full_name_is_required))
                return
            }
            userModel?.nationality.isNullOrEmpty() -> {
                showToast(resources.getString(R.string.nationality_is_required), ToastableType.Warning)
                return
            }
            userModel?.education_level.isNullOrEmpty() -> {
                showToast(resources.getString(R.string.education_level_is_required), ToastableType.Warning)
                return
            }
        }
        // create multipart image
        val idCardPart = if (image_id_card_text.size > 0) {
            // Each slot uploads the first file picked for it, compressed by getMultipart under its
            // form field name.
            getMultipart(image_id_card_text[0].path, "id_card")
        } else {
            null
        }
        val experienceCertificatePart = if (image_experience_certificate_text.size > 0) {
            getMultipart(image_experience_certificate_text[0].path, "experience_certificate")
        } else {
            null
        }
        val cvPart = if (image_cv_text.size > 0) {
            getMultipart(image_cv_text[0].path, "cv")
        } else {
            null
        }
        hideKeyboard(this)
        showLoading()
        var disposable: Disposable? = null
        // Argument order must match the parameters of update_account. Missing text values are sent
        // as empty plain-text parts rather than left out.
        disposable = ApiService.create().update_account(
            RequestBody.create(MediaType.parse("text/plain"), userModel?.type ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.phone ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.name ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.email ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.gender ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.profile ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.degree ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.nationality ?: ""),
            chooseSubjects.map { m -> m?.subject_id }.toMutableList(),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.bank_name ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.account_holder_name ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.iban ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.account_number ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.experience ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel?.education_level ?: ""),
            null,
            idCardPart,
            experienceCertificatePart,
            cvPart,
            RequestBody.create(MediaType.parse("text/plain"), "positive")
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged().subscribe({ result ->
            if (result.message == "success") {
                // Only this result triggers the save and navigation. A success message with any
                // other result leaves the screen open once loading is dismissed.
                if (result.data?.result == "account_updated_successfully") {
                    Hawk.put("FirstTime", true)
                    // save the new user data

                    result.data?.user.apply {
                        // Inside apply, this is the returned user, which may be null, and it is
                        // passed to saveUser as it is.
                        saveUser(this)

                        // The local user row is rebuilt only when the reply carries a user_id.
                        this?.user_id?.let { userId ->
                            val subjects_id: MutableList<String?> = ArrayList()
                            // Subject ids are later de-duplicated and quoted. For example, ids 4,
                            // 7, 4 become "4", "7" joined by a comma and a space, and no subjects
                            // gives an empty string.
                            this?.subjects?.forEach { subjects_id.add(it?.subject_id) }

                            DatabaseHelper.getHelper(this@UpdateProfileActivity).deleteUserState()
                            // The old row is deleted first, then a new one is added with the token
                            // prefixed by "bearer " and online defaulting to "1".
                            DatabaseHelper.getHelper(this@UpdateProfileActivity).addUserState(
                                userId,
                                result.data?.user?.online ?: "1",
                                "bearer ${result.data?.user?.token}",
                                result.data?.user?.type ?: "",
                                (if (subjects_id.isNotEmpty()) subjects_id.distinct().joinToString { v -> "\"$v\"" } else ""),
                                LocaleManager.getLanguage(this@UpdateProfileActivity),
                                result.data?.user?.image ?: "",
                                result.data?.user?.phone ?: "",
                                result.data?.user?.email ?: "",
                                result.data?.user?.name ?: "",
                                result.data?.user?.gender ?: "",
                            )
                        }
                    }

                    // A customer goes to MainActivity and a service provider to HomeActivity. Any
                    // other type opens nothing, yet finishAffinity still closes this task.
                    if (result.data?.user?.type == "customer") {
                        startActivity(Intent(this, MainActivity::class.java))
                    } else if (result.data?.user?.type == "service_provider") {
                        startActivity(Intent(this, HomeActivity::class.java))
                    }
                    finishAffinity()
                }
            } else {
                if (result.errors?.global == "token_invalid") {
                    // Same session reset as in the lookups: stored credentials are cleared and the
                    // user is sent back to AccountActivity.
                    DatabaseHelper.getHelper(this).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(resources.getString(R.string.token_not_provided))
                    finishAffinity()
                    startActivity(Intent(this, AccountActivity::class.java))
                    animateStart(this)
                } else if (result.errors?.global == "account_is_blocked_by_admin_please_try_again_later") {
                    // A blocked account opens MainActivity without finishing this screen.
                    startActivity(Intent(this, MainActivity::class.java))
                } else if (result.errors?.global == "validation_error") {
                    // Each non-empty field error gets its own toast prefixed with the field name,
                    // so several toasts can follow one reply.
                    if (result.errors?.account_type != null && (result.errors?.account_type?.isNotEmpty()!!)) showToast(
                        "Account type: ${result.errors?.account_type}"
                    )
                    if (result.errors?.phone != null && (result.errors?.phone?.isNotEmpty()!!)) showToast(
                        "phone: ${result.errors?.phone}"
                    )
                    if (result.errors?.name != null && (result.errors?.name?.isNotEmpty()!!)) showToast(
                        "name: ${result.errors?.name}"
                    )
                    if (result.errors?.email != null && (result.errors?.email?.isNotEmpty()!!)) showToast(
                        "email: ${result.errors?.email}"
                    )
                    if (result.errors?.birth_date != null && (result.errors?.birth_date?.isNotEmpty()!!)) showToast(
                        "birth_date: ${result.errors?.birth_date}"
                    )
                    if (result.errors?.gender != null && (result.errors?.gender?.isNotEmpty()!!)) showToast(
                        "gender: ${result.errors?.gender}"
                    )
                    if (result.errors?.profile != null && (result.errors?.profile?.isNotEmpty()!!)) showToast(
                        "profile: ${result.errors?.profile}"
                    )
                    if (result.errors?.degree != null && (result.errors?.degree?.isNotEmpty()!!)) showToast(
                        "degree: ${result.errors?.degree}"
                    )
                    if (result.errors?.nationality != null && (result.errors?.nationality?.isNotEmpty()!!)) showToast(
                        "nationality: ${result.errors?.nationality}"
                    )
                    if (result.errors?.bank_name != null && (result.errors?.bank_name?.isNotEmpty()!!)) showToast(
                        "bank_name: ${result.errors?.bank_name}"
                    )
                    if (result.errors?.account_holder_name != null && (result.errors?.account_holder_name?.isNotEmpty()!!)) showToast(
                        "account_holder_name: ${result.errors?.account_holder_name}"
                    )
                    if (result.errors?.experience != null && (result.errors?.experience?.isNotEmpty()!!)) showToast(
                        "${resources.getString(R.string.experience)}: ${result.errors?.experience}"
                    )
                    if (result.errors?.iban != null && (result.errors?.iban?.isNotEmpty()!!)) showToast(
                        "iban: ${result.errors?.iban}"
                    )
                    if (result.errors?.account_number != null && (result.errors?.account_number?.isNotEmpty()!!)) showToast(
                        "account_number: ${result.errors?.account_number}"
                    )
                } else {
                    // Any other global error is reported with the no-internet message.
                    showToast(
                        resources.getString(R.string.noInternet)
                    )
                }
            }
            // Loading is dismissed and the subscription disposed after every reply branch; the
            // error callback below does the same and also logs the throwable.
            dissmisLoading(this)
            disposable?.dispose()
        }, {
            dissmisLoading(this)
            disposable?.dispose()
            Log.e("Throwable", it.toString())
        })
    }

    private fun getMultipart(path: String, name: String): MultipartBody.Part {
        val file: File = Compressor(this).setMaxWidth(800).setMaxHeight(800).setQuality(75)
            .setCompressFormat(Bitmap.CompressFormat.JPEG).compressToFile(File(path))

        val reqFile: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
        return MultipartBody.Part.createFormData(name, URLEncoder.encode(file.name, "utf-8"), reqFile)
    }

    /**
     * launched the image picker based on its requestCode
     */

    fun start(requestCode: Int) {
        // Recorded before launching, so the shared result callback knows which slot the returned
        // image belongs to.
        selectedImage = requestCode
        // The picker crops, limits gallery choices to PNG and JPEG, applies a compress limit of
        // 2048 and caps the result at 1080 by 1080, then hands back the intent to launch.
        ImagePicker.with(this).crop().galleryMimeTypes(
            arrayOf("image/png", "image/jpg", "image/jpeg")
        ).compress(2048).maxResultSize(1080, 1080).createIntent { intent ->
            startForProfileImageResult.launch(intent)
        }
    }

    /**
     * Registered in a property initializer, so registration happens while the activity is
     * constructed, which the Activity Result API requires before the activity starts.
     */
    private val startForProfileImageResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        val resultCode = result.resultCode
        val data = result.data // save image based on the request id
        if (resultCode == Activity.RESULT_OK) { //Image Uri will not be null for RESULT_OK
            // toFile accepts only file-scheme URIs and throws for any other scheme.
            val fileUri = data?.data!!
            // A pick appends to its slot's list and replaces that slot's preview; a selectedImage
            // outside 1 to 3 drops the result.
            when (selectedImage) {
                1 -> {
                    image_id_card_text.add(fileUri.toFile())
                    findViewById<ImageView>(R.id.id_card_image).setImageURI(fileUri)
                }
                2 -> {
                    image_experience_certificate_text.add(fileUri.toFile())
                    findViewById<ImageView>(R.id.experience_certificate_image).setImageURI(fileUri)
                }
                3 -> {
                    image_cv_text.add(fileUri.toFile())
                    findViewById<ImageView>(R.id.cv_image).setImageURI(fileUri)
                }
            }
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            // A picker error shows the library's error text. Any other result code, such as the
            // user backing out, shows a cancel toast.
            showToast(ImagePicker.getError(data))
        } else {
            showToast("Task Cancelled")
        }
    }
}
