/*
 * Lets a provider edit their profile and uploads it as one multipart request: personal fields,
 * subjects, nationality, education level, experience, bank details, document images, profile photo
 * and map location. onCreate takes the user model from a JSON extra or from the stored user, then
 * starts three network loads whose answers build the nationality, education and bank spinners, and
 * wires the rest of the form in initView. Text fields, spinners, the image picker and the location
 * dialog all write into the shared userModel, along with countryId, education_key and the
 * picked-file lists. updateProfile validates and sends these values. On success the returned user
 * is saved and the local user-state row is rewritten, while an invalid-token answer to any call
 * clears the session and returns to AccountActivity.
 */
package com.norsaria.hessati.main.profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import br.com.sapereaude.maskedEditText.MaskedEditText
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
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
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.sheet.SubjectSheet
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getCategoriesData
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.loadImage
import com.norsaria.hessati.utils.loadFittedImage
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.orhanobut.hawk.Hawk
import id.zelory.compressor.Compressor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_provider_profile.*
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ProviderProfileActivity : AppCompatActivity() {
    /**
     * The one mutable copy of the profile being edited: every input writes into it and
     * updateProfile reads from it. onCreate replaces this default instance before any view is
     * wired.
     */
    var userModel: UpdateAccountResult.Data.User? = UpdateAccountResult.Data.User()
    /**
     * Gender codes sent to the server. Index i must match gendersText[i], the translated labels
     * shown in the spinner, because the spinner callback reads this list by the position the user
     * picked.
     */
    private var genders: MutableList<String> = mutableListOf("male", "female")
    private var gendersText: MutableList<String> = mutableListOf()
    private var chooseSubjects: MutableList<SubjectsResult.Data.Subject?> = mutableListOf()
    /**
     * Filled from server answers. Spinner positions index straight into these lists, so a list
     * must keep its order once its spinner is built.
     */
    private var countries: List<CountryResult.Data.Country?>? = mutableListOf()
    /**
     * Picked files per upload slot; slot numbers 1 to 4, set in start and read in the picker
     * callback, choose which list a file joins.
     */
    private var image_id_card_text: MutableList<File> = mutableListOf()
    private var image_experience_certificate_text: MutableList<File> = mutableListOf()
    private var image_cv_text: MutableList<File> = mutableListOf()
    private var image: MutableList<File> = mutableListOf()
    private var educationsLevel: List<EducationLevelsResult.Data.EducationLevel?>? = mutableListOf()
    private var banks: List<BanksResult.Data.Bank?>? = mutableListOf()
    /**
     * Id of the chosen country as text, sent as the nationality part. It is set from the stored
     * nationality when countries load and replaced on each spinner pick.
     */
    var countryId: String = ""
    /**
     * Key of the chosen education level. The spinner shows level values, but the request sends
     * this key.
     */
    var education_key: String? = ""
    private var disposableNationality: Disposable? = null
    private var disposableBank: Disposable? = null
    /**
     * Matches "SA", then 2 digits, then five groups of 4 digits, each group optionally led by one
     * space. So "SA12 3456 7890 1234 5678 9012" and "SA1234567890123456789012" both pass.
     * Regex.matches needs the whole string to match, so any trailing text fails.
     */
    var IBAN_regular = Regex("^SA(?:[ ]?[0-9]{2})(?:[ ]?[0-9]{4}){5}")
    /**
     * Whole-string match of 12 or 13 digits.
     */
    var ACCOUNT_NUMBER_regular = Regex("^[0-9]{12,13}")

    /**
     * Wraps the base context so resources load in the language kept by LocaleManager;
     * attachBaseContext runs before any resource is read.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onResume() {
        super.onResume()
        // The screen in front, where dialogs from pushes (e.g. an order canceled) are shown.
        App.currentDisplayedActivity = this
    }

    // The phone-change screen (request 589) hands back the confirmed number as its data.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The phone field has no change stream, so the model is set directly here as well as the
        // view; the next save then sends the new number.
        if (requestCode == 589 && resultCode == Activity.RESULT_OK) data?.data?.toString()?.let { phone ->
            userModel?.phone = phone
            phone_number_text.setText(phone)
        }
    }

    // Permission 1005 was asked for by checkPopPermission on the way to the address map.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every requested permission must be granted. An empty result array, as from an
        // interrupted request, leaves the map closed.
        if (requestCode == 1005 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            applyIfLocationEnabled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_provider_profile)
        App.currentDisplayedActivity = this

        // A missing or empty "data" extra falls back to the locally stored user; otherwise the
        // extra is parsed as JSON into the user model.
        userModel = if (intent.getStringExtra("data").isNullOrEmpty()) com.norsaria.hessati.utils.getUser()
        else Gson().fromJson(intent.getStringExtra("data"), UpdateAccountResult.Data.User::class.java)
        // The three loads run at the same time, and each builds its spinner when its answer
        // arrives, possibly after initView has filled the rest of the form. Those spinners read
        // userModel, which is why it is set first.
        getNationality()
        getEducationsLevel()
        // Experience uses a fixed list, so its spinner is built at once.
        initExperienceSpinner()
        getBanks()
        initView()
        edit.setOnClickListener { changePhone() }
    }

    private fun changePhone() {
        // Ref holders hand the country code and the edit text to the save listener as objects; the
        // code is fixed to the +966 prefix here.
        val code = Ref.ObjectRef<String>()
        code.element = "+966"
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_change_number, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.setCancelable(true)
        // The title feature has to be requested before show(). The transparent background lets the
        // layout's own shape show through.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val phoneEdit = Ref.ObjectRef<MaskedEditText>()
        phoneEdit.element = dialogView.findViewById<MaskedEditText>(R.id.phone_edit_text)
        dialogView.findViewById<Button>(R.id.save).setOnClickListener(
            ChangePhoneClickListener(
                this,
                phoneEdit , code, dialog
            )
        )
        // The layout is revealed from mainContainer when the dialog appears, and hidden with the
        // same animation on Back before dismissal.
        dialog.setOnShowListener {
            mainContainer.revealShow(dialogView , true , null )
        }
        dialog.setOnKeyListener { _, i, _ ->
            if (i == KeyEvent.KEYCODE_BACK) {
                mainContainer.revealShow(dialogView , false , dialog)
                dialog.dismiss()
                // Returning true consumes Back, so the dialog's default cancel does not also run.
                return@setOnKeyListener true
            }
            false
        }
        dialog.show()
    }

    /**
     * Fills every form control from userModel and wires each control to write back into it. It
     * relies on onCreate having set userModel first.
     */
    private fun initView() {
        add_subject.setOnClickListener { getCategoriesData(this) }
        back.setOnClickListener { finish() }
        gendersText = mutableListOf(resources.getString(R.string.male), resources.getString(R.string.female))


        // Normalises gender: anything other than "female", null included, becomes "male", so a
        // user with no gender yet sees Male as the hint. Gender stays null only when userModel
        // itself is null.
        if (userModel?.gender == "female") userModel?.gender = "female"
        else userModel?.gender = "male"

        val genderHint = when (userModel?.gender) {
            null -> {
                resources.getString(R.string.choose_gender)
            }
            "male" -> {
                resources.getString(R.string.male)
            }
            "female" -> {
                resources.getString(R.string.female)
            }
            else -> resources.getString(R.string.choose_gender)
        }
        // The hint shows the current gender, and a pick maps the shown position to the code at the
        // same index in genders.
        NorsariaSpinner(
            gender_spinner, getDefaultSpinnerAdapter(
                this,
                genderHint,
                gendersText
            ),
            object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    userModel?.gender = genders[position]
                }
            }, resources.getColor(R.color.colorHint))

        userModel?.subjects?.forEach { chooseSubjects.add(it) }
        full_name_text.setText(userModel?.name)
        email_text.setText(userModel?.email)
        phone_number_text.setText(userModel?.phone)

        edit_id_card.setOnClickListener { start(1) }
        edit_experience_certificate.setOnClickListener { start(2) }
        edit_cv.setOnClickListener { start(3) }
        photo_section.setOnClickListener { start(4) }

        photo.loadImage(userModel?.image)
        id_card_image.loadImage(userModel?.id_card)
        experience_certificate_image.loadImage(userModel?.experience_certificate)
        cv_image.loadImage(userModel?.cv)

        var specialization = ""
        // The cast keeps the model's own list object rather than a copy. Later adds and removes
        // from the subject sheet therefore change userModel's subjects too. A null list gives a
        // new empty one.
        chooseSubjects = userModel?.subjects as MutableList<SubjectsResult.Data.Subject?>? ?: mutableListOf()
        for (subject in chooseSubjects) {
            // Each subject adds "category\name , " plus a newline. For example, subjects Algebra
            // and Geometry under Math give "Math\Algebra , \nMath\Geometry , \n".
            specialization += "${subject?.category?.name}\\${subject?.name} , \n"
        }

        specialization_text.text = specialization
        specialization_text_display.text = specialization

        // The sheet starts from the model's current subjects, and its callback gets one subject at
        // a time. A checked subject is added; an unchecked or null one is removed. Both text views
        // are then rebuilt from the whole list.
        val subjectSheet =
            SubjectSheet.getInstance(this, false , userModel?.subjects) {
                if (it != null && it.isCheck) {
                    chooseSubjects.add(it)
                } else {
                    // remove compares with equals, so only an equal object already in the list is
                    // taken out.
                    chooseSubjects.remove(it)
                }

                // update string
                specialization = ""
                for (subject in chooseSubjects) {
                    specialization += "${subject?.category?.name}\\${subject?.name} , \n"
                }

                specialization_text.text = specialization
                specialization_text_display.text = specialization
            }

        specialization_section.setOnClickListener(ShowSubjectSheetClickListener(this, subjectSheet))

        // Each text field streams its changes. After 10 ms with no newer change, the trimmed text
        // is copied into userModel on the main thread. updateProfile reads the model, not the
        // views, so a field only counts once its change has gone through this stream.
        full_name_text.textChangeEvents().debounce(
            10,
            TimeUnit.MILLISECONDS
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe {
                userModel?.name = it.text.toString().trim()
            }

        email_text.textChangeEvents().debounce(
            10,
            TimeUnit.MILLISECONDS
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe {
                userModel?.email = it.text.toString().trim()
            }

        degree_text.setText(userModel?.degree)
        degree_text.textChangeEvents().debounce(
            10,
            TimeUnit.MILLISECONDS
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe {
                userModel?.degree = it.text.toString().trim()
            }


        holder_name_text.setText(userModel?.account_holder_name)
        holder_name_text.textChangeEvents().debounce(
            10,
            TimeUnit.MILLISECONDS
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe {
                userModel?.account_holder_name = it.text.toString().trim()
            }


        iban_text.setText(userModel?.iban)
        iban_text.textChangeEvents().debounce(
            10,
            TimeUnit.MILLISECONDS
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe {
                userModel?.iban = it.text.toString().trim()
            }

        account_number_text?.setText(userModel?.account_number)
        account_number_text.textChangeEvents().debounce(
            10,
            TimeUnit.MILLISECONDS
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe {
                userModel?.account_number = it.text.toString().trim()
            }


        teacher_profile_text.setText(userModel?.profile)
        // Saving reads userModel and the activity's own fields, never the views.
        save_button.setOnClickListener { updateProfile() }

        teacher_profile_text.textChangeEvents().debounce(
            10,
            TimeUnit.MILLISECONDS
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe {
                userModel?.profile = it.text.toString().trim()
            }

        // The address text is shown from the model, and only the location dialog's OK button
        // changes it.
        address_text.setText(userModel?.address)
        change_address.setOnClickListener(ChangeAddressClickListener(this))
        iv_change_location.setOnClickListener(ChangeLocationIconClickListener(this@ProviderProfileActivity))

    }

    /**
     * Checks the form in a fixed order and stops at the first failure with a warning toast: IBAN
     * format, then account type, then map location, then name. Only when all four pass does it
     * show the loading view and send the update.
     */
    private fun updateProfile() {
        // A field still holding exactly the input mask's placeholder pattern counts as no IBAN, so
        // it skips the format check and is sent empty.
        if (userModel?.iban == "SA ##  ### # ## ## # ###  ####") {
            userModel?.iban = ""
        }
        // An empty IBAN is allowed; a non-empty one must match IBAN_regular in full.
        if (!userModel?.iban.isNullOrEmpty()) {
            if (!IBAN_regular.matches(userModel?.iban ?: "")) {
                showToast(resources.getString(R.string.iban_error), ToastableType.Warning)
                return
            }
        }

        // Nothing on this screen sets type, so it comes from the stored or passed-in user.
        if (userModel?.type.isNullOrEmpty()) {
            showToast(resources.getString(R.string.type_is_required), ToastableType.Warning)
            return
        }

        // Latitude and longitude come with the stored user or are set by the location dialog's OK
        // button.
        if (userModel?.latitude.isNullOrEmpty() || userModel?.longitude.isNullOrEmpty()) {
            showToast(resources.getString(R.string.select_location), ToastableType.Warning)
            return
        }

        if (userModel?.name.isNullOrEmpty()) {
            showToast(resources.getString(R.string.full_name_is_required), ToastableType.Warning)
            return
        }

        // Only the last file picked in each list is uploaded. An empty list gives null, which
        // leaves that part out of the request.
        val id_card =
            if (image_id_card_text.size > 0) getMultipart(image_id_card_text.last().path, "id_card")
            else null

        val experience_certificate =
            if (image_experience_certificate_text.size > 0) getMultipart(
                image_experience_certificate_text.last().path,
                "experience_certificate"
            )
            else null

        val cv = if (image_cv_text.size > 0) getMultipart(image_cv_text.last().path, "cv")
        else null

        val img = if (image.size > 0) getMultipart(image.last().path, "image")
        else null


        hideKeyboard(this)
        showLoading()
        var updateAccountModel: Disposable? = null
        // Each text field goes as its own text/plain part, with null fields sent as empty strings,
        // and subject ids go as a list. An image part is null when its slot has no pick. The
        // argument order must match the update_account declaration.
        updateAccountModel = ApiService.create().update_account(
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.type ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.phone ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.name ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.email ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.gender ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.profile ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.degree ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, countryId) },
            chooseSubjects.map { it?.subject_id }.toMutableList(),
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.bank_name ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.account_holder_name ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.iban ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.account_number ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.experience ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, education_key ?: "") },
            img,
            id_card,
            experience_certificate,
            cv,
            MediaType.parse("text/plain")?.let { RequestBody.create(it, "positive") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.address ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.latitude ?: "") },
            MediaType.parse("text/plain")?.let { RequestBody.create(it, userModel?.longitude ?: "") }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                {
                    // Only message "success" together with result "account_updated_successfully"
                    // saves and closes the screen. A success message with any other result just
                    // hides the loading view and leaves the screen open.
                    if (it.message == "success") {
                        if (it.data?.result == "account_updated_successfully") {
                            val user = it.data?.user
                            // The server's copy of the user replaces the stored one, so later
                            // screens see the saved profile.
                            saveUser(user)

                            // save DataBase
                            if (it.data?.user?.user_id != null) {
                                val subjects = arrayListOf<String?>()
                                if (it.data?.user?.subjects != null) {
                                    for (subject in it.data?.user?.subjects!!) {
                                        subjects.add(subject?.subject_id)
                                    }
                                }
                                var subjectsId: String = ""
                                if (subjects.isNotEmpty()) {
                                    // distinct drops repeated ids, the transform appends a comma
                                    // to each, and joinToString puts its default ", " between
                                    // items. For example, ids 3, 7, 3 give "3,, 7,".
                                    subjectsId = subjects.distinct().joinToString {
                                        it.toString() + ','
                                    }
                                }
                                // The user-state row is deleted and written again rather than
                                // updated. online defaults to "1" when absent, and the token is
                                // stored with a "bearer " prefix.
                                DatabaseHelper.getHelper(this)
                                    .deleteUserState()
                                DatabaseHelper.getHelper(this)
                                    .addUserState(
                                        it.data?.user?.user_id ?: "",
                                        it.data?.user?.online ?: "1",
                                        "bearer ${it.data?.user?.token}",
                                        it.data?.user?.type ?: "",
                                        subjectsId,
                                        LocaleManager.getLanguage(this),
                                        it.data?.user?.image ?: "",
                                        it.data?.user?.phone ?: "",
                                        it.data?.user?.email ?: "",
                                        it.data?.user?.name ?: "",
                                        it.data?.user?.gender ?: ""
                                    )
                            }
                            showToast(resources.getString(R.string.your_update_successful), ToastableType.Success)
                            finish()
                        }
                    } else {
                        // An invalid token clears the local state and both Hawk keys, closes every
                        // activity in the task and opens AccountActivity.
                        if (it.errors?.global == "token_invalid") {
                            DatabaseHelper.getHelper(this)
                                .deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this, AccountActivity::class.java))
                            animateStart(this)
                        } else if (it.errors?.global == "validation_error") {
                            if (it.errors?.account_type.isNullOrEmpty() == false)
                                showToast(
                                    "${resources.getString(R.string.account_type)}: ${it.errors?.account_type}"
                                )
                            if (it.errors?.phone.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.phone)}: ${it.errors?.phone}"
                            )
                            if (it.errors?.name.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.name)}: ${it.errors?.name}"
                            )
                            if (it.errors?.email.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.email)}: ${it.errors?.email}"
                            )
                            if (it.errors?.birth_date.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.birth_date)}: ${it.errors?.birth_date}"
                            )
                            if (it.errors?.gender.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.gender)}: ${it.errors?.gender}"
                            )
                            if (it.errors?.profile.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.profile)}: ${it.errors?.profile}"
                            )
                            if (it.errors?.degree.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.degree)}: ${it.errors?.degree}"
                            )
                            if (it.errors?.nationality.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.nationality)}: $countryId"
                            )
                            if (it.errors?.bank_name.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.bank_name)}: ${it.errors?.bank_name}"
                            )
                            if (it.errors?.account_holder_name.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.account_holder_name)}: ${it.errors?.account_holder_name}"
                            )
                            if (it.errors?.iban.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.iban)}: ${it.errors?.iban}"
                            )
                            if (it.errors?.education_level.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.education_level)}: ${it.errors?.education_level}"
                            )
                            if (it.errors?.experience.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.experience)}: ${it.errors?.experience}"
                            )
                            if (it.errors?.account_number.isNullOrEmpty() == false) showToast(
                                "${resources.getString(R.string.account_number)}: ${it.errors?.account_number}"
                            )
                        } else {
                            // Any other failure is reported with the no-connection message.
                            showToast(resources.getString(R.string.noInternet))
                        }
                    }
                    // The subscription disposes itself once its single answer is handled. The
                    // loading view is hidden on the error path too.
                    dissmisLoading(this)
                    updateAccountModel?.dispose()
                },
                {
                    dissmisLoading(this)
                    updateAccountModel?.dispose()
                    showToast("$it")
                }
            )
    }

    /**
     * Compresses the picked file into a new JPEG at quality 75, no larger than 800 by 800, and
     * wraps it as a form part under name. The file name is URL-encoded for the part header.
     */
    private fun getMultipart(path: String, name: String): MultipartBody.Part {
        val imageFile = Compressor(this)
            .setMaxWidth(800)
            .setMaxHeight(800)
            .setQuality(75)
            .setCompressFormat(Bitmap.CompressFormat.JPEG)
            .compressToFile(File(path))
        val requestBody = RequestBody.create(
            MediaType.parse("image/*"), imageFile
        )
        return MultipartBody.Part.createFormData(name, URLEncoder.encode(imageFile.name, "utf-8"), requestBody)
    }

    /**
     * Loads the bank list, keeps it in banks and builds the bank spinner from it. The loading view
     * shown here is hidden on both success and error.
     */
    private fun getBanks() {
        showLoading()
        disposableBank = ApiService.create().getBanks()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                {
                    dissmisLoading(this)
                    if (it.message == "success") {
                        banks = it.data?.banks
                        initBankSpinner()
                    } else {
                        if (it.errors?.global == "token_invalid") {
                            DatabaseHelper.getHelper(this)
                                .deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this, AccountActivity::class.java))
                            animateStart(this)
                        }
                    }
                    disposableBank?.dispose()
                },
                {
                    disposableBank?.dispose()
                    dissmisLoading(this)
                }
            )
    }

    private fun initBankSpinner() {
        // The first logo shown is that of the bank whose bank_id matches the user's current bank;
        // with no match, null is passed.
        flag_image.loadFittedImage(banks?.firstOrNull { it?.bank_id == userModel?.bank?.bank_id }?.logo)

        NorsariaSpinner(
            bank_spinner,
            getDefaultSpinnerAdapter(this, userModel?.bank?.name ?: resources.getString(
                R.string.choose_bank
            ), banks?.map { it?.name }?.toMutableList() ?: arrayListOf()),
            object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    // The chosen bank's id, not its name, is kept in bank_name and later sent as
                    // the bank_name part. The template turns a null id into the text "null".
                    userModel?.bank_name = "${banks?.get(position)?.bank_id}"
                    flag_image.loadFittedImage(banks?.get(position)?.logo)
                }
            }, resources.getColor(R.color.colorHint)
        )
    }

    private fun initEducationSpinner() {
        // The first key is the one whose value equals the stored education level text. With no
        // match it is null, and updateProfile then sends an empty string.
        education_key =
            educationsLevel?.firstOrNull { it?.value == userModel?.education_level }?.key

        NorsariaSpinner(
            education_level_spinner, getDefaultSpinnerAdapter(
                this,
                userModel?.education_level ?: resources.getString(R.string.choose_education_levels),
                educationsLevel?.map { it?.value }?.toMutableList() ?: arrayListOf()
            ),
            object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    // toString on a missing key gives the text "null".
                    education_key = (educationsLevel?.get(position)?.key).toString()
                }
            }, resources.getColor(R.color.colorHint)
        )
    }

    private fun getEducationsLevel() {
        // The disposable lives in a local so the callbacks can dispose it after the single answer.
        // This load shows no loading view of its own.
        var getEducationsLevel: Disposable? = null
        getEducationsLevel = ApiService.create().getEducationLevels()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                {
                    if (it.message == "success") {
                        educationsLevel = it.data?.education_levels
                        initEducationSpinner()
                    } else {
                        if (it.errors?.global == "token_invalid") {
                            DatabaseHelper.getHelper(this)
                                .deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this, AccountActivity::class.java))
                            animateStart(this)
                        }
                    }
                    getEducationsLevel?.dispose()
                },
                {
                    getEducationsLevel?.dispose()
                    dissmisLoading(this)
                }
            )
    }

    private fun getNationality() {
        showLoading()
        // Loads the country list, keeps it in countries and builds the nationality spinner, then
        // hides the loading view on either outcome.
        disposableNationality = ApiService.create().getCountries()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                {
                    if (it.message == "success") {
                        countries = it.data?.countries
                        initCountrySpinner()
                    } else {
                        if (it.errors?.global == "token_invalid") {
                            DatabaseHelper.getHelper(this)
                                .deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this, AccountActivity::class.java))
                            animateStart(this)
                        }
                    }
                    disposableNationality?.dispose()
                    dissmisLoading(this)
                },
                {
                    disposableNationality?.dispose()
                    dissmisLoading(this)
                }
            )
    }

    private fun initCountrySpinner() {
        // The stored nationality is matched by country name; the hint shows that name, or the
        // choose prompt when nothing matches.
        val nationality =
            countries?.firstOrNull { "${it?.name}" == userModel?.nationality }?.name
        // With no name match the template gives the text "null" as the id, which updateProfile
        // sends unless a country is picked.
        countryId = "${countries?.firstOrNull { "${it?.name}" == userModel?.nationality }?.country_id}"
        NorsariaSpinner(
            nationality_spinner, getDefaultSpinnerAdapter(
                this,
                nationality ?: resources.getString(R.string.choose_nationality),
                countries?.map { it?.name }?.toMutableList() ?: arrayListOf()
            ),
            object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    countryId = "${countries?.get(position)?.country_id}"
                }
            }, resources.getColor(R.color.colorHint)
        )
    }

    private fun initExperienceSpinner() {
        // Ranges of years. The chosen text itself is stored as experience and sent unchanged, and
        // the stored value is shown as the hint.
        var year_experience = mutableListOf<String?>("0 - 1", "1 - 3", "3 - 5", "5 - 10", "+10")

        NorsariaSpinner(
            experience_spinner, getDefaultSpinnerAdapter(
                this,
                userModel?.experience ?: resources.getString(R.string.choose_experience_year),
                year_experience
            ),
            object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    userModel?.experience = year_experience[position]
                }
            }, resources.getColor(R.color.colorHint)
        )
    }

    /**
     * Stores the slot before launching the picker: 1 id card, 2 experience certificate, 3 CV, 4
     * profile photo. The one result callback reads it to know where the picked file goes.
     */
    fun start(requestCode: Int) {
        selectedImage = requestCode
        // The picker crops, accepts PNG and JPEG only, compresses to about 2048 KB and limits the
        // image to 1080 by 1080; getMultipart compresses again at upload.
        ImagePicker.with(this)
            .crop()
            .galleryMimeTypes(arrayOf("image/png", "image/jpg", "image/jpeg"))
            .compress(2048)
            .maxResultSize(1080, 1080)
            .createIntent { intent -> startForProfileImageResult.launch(intent) }
    }

    private var selectedImage = 0

    /**
     * Registered in a property initializer, so the launcher exists before the activity is started,
     * as registerForActivityResult requires.
     */
    private val startForProfileImageResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val resultCode = result.resultCode
            val data = result.data

            if (resultCode == Activity.RESULT_OK) {
                // toFile needs a file: URI. The same URI serves as the file to upload and as the
                // preview image.
                val imagePath = data?.data!!
                // Picks are appended, and updateProfile uploads the last of each list.
                when (selectedImage) {
                    1 -> {
                        image_id_card_text.add(imagePath.toFile())
                        id_card_image.setImageURI(imagePath)
                    }
                    2 -> {
                        image_experience_certificate_text.add(imagePath.toFile())
                        experience_certificate_image.setImageURI(imagePath)
                    }
                    3 -> {
                        image_cv_text.add(imagePath.toFile())
                        cv_image.setImageURI(imagePath)
                    }
                    4 -> {
                        image.add(imagePath.toFile())
                        photo.setImageURI(imagePath)
                    }
                }
            } else if (resultCode == ImagePicker.RESULT_ERROR) {
                showToast(ImagePicker.getError(data))
            } else {
                // Any other result code, a user cancel included, shows a fixed message.
                showToast("Task Cancelled")
            }
        }


    ///////////////////////////////// location ////////////////////////////////////////////////////

    var centeredLocation: LatLng? = null

    /**
     * The callback runs only when both permissions are already held.
     */
    internal fun checkPopPermission(funResult: () -> Unit) {
        // Both location permissions granted: run the callback, otherwise ask for them
        if ((ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
        ) {
            funResult()
        } else {
            // The answer reaches onRequestPermissionsResult with code 1005. funResult is not kept,
            // so after a grant that handler opens the map dialog itself rather than running this
            // callback.
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), 1005
            )
        }
    }

    internal fun applyIfLocationEnabled() {
        showSelectLocationDialog()
    }

    /**
     * Builds the map dialog around centeredLocation. OK stores the point and its geocoded address
     * in userModel, while Cancel and Back only hide the layout.
     */
    private fun showSelectLocationDialog() {
        var firstPose: Boolean = true
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_select_location, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        // Stored coordinates are used only when both texts are non-empty. For example, "24.7" and
        // "46.6" give LatLng(24.7, 46.6), and any empty or null value gives 0,0.
        centeredLocation =
            if (userModel?.latitude != null && userModel?.longitude != null
                && userModel?.latitude!!.isNotEmpty() && userModel?.longitude!!.isNotEmpty()
            ) {
                LatLng(
                    userModel?.latitude!!.toDouble(),
                    userModel?.longitude!!.toDouble()
                )
            } else LatLng(0.0, 0.0)

        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            change_address.revealShow(
                dialogView , false , dialog
            )
        }
        // Coordinates are written to the model before geocoding, so they are kept even when the
        // address lookup fails.
        dialogView.findViewById<Button>(R.id.ok).setOnClickListener {
            try {
                if (centeredLocation != null) {
                    userModel?.latitude = centeredLocation!!.latitude.toString()
                    userModel?.longitude = centeredLocation?.longitude.toString()
                }

                // Reverse-geocodes the point to at most one address; that address's first line
                // becomes both the shown and the saved address.
                val addresses = Geocoder(
                    this,
                    Locale.getDefault()
                ).getFromLocation(
                    centeredLocation?.latitude ?: 0.0,
                    centeredLocation?.longitude ?: 0.0,
                    1
                )
                val address = addresses[0].getAddressLine(0)
                address_text.setText(address)
                userModel?.address = address
            } catch (e: Throwable) {
            }
            change_address.revealShow(
                dialogView , false , dialog
            )
        }
        // A MapView inside a dialog gets no lifecycle calls of its own, so onCreate and onResume
        // are forwarded by hand before asking for the map.
        val mapView = dialogView.findViewById<MapView>(R.id.map_view)
        mapView?.onCreate(null)
        mapView?.onResume()
        // The map callback gets this activity and a Boolean holder set to true.
        mapView?.getMapAsync(MapReadyCallback(this, Ref.BooleanRef().apply { element = firstPose }))
        dialog.setOnShowListener {
            change_address.revealShow(
                dialogView , true , null
            )
        }

        // Back hides the layout with the reveal animation, handing the dialog to revealShow, and
        // returns true so the event is consumed.
        dialog.setOnKeyListener { _, i, _ ->
            if (i == KeyEvent.KEYCODE_BACK) {
                change_address.revealShow(
                    dialogView , false , dialog
                )
                return@setOnKeyListener true
            }
            false
        }

        // The title feature must be requested before show(); the transparent background lets the
        // layout's own shape show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // show() throws BadTokenException when the activity's window is no longer valid. That case
        // is swallowed and no dialog appears.
        try {
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
        }
    }
}
