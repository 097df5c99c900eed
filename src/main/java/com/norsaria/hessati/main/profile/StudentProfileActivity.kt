/*
 * Shows and edits a student's profile (name, email, gender, phone and photo), sends the changes to
 * the server and stores the returned account locally. The user object comes from a JSON intent
 * extra or from the stored user, and initView fills the fields from it. The text watchers, the
 * gender spinner, the image picker callback and the phone-change result all write into that one
 * shared object. Changing the phone takes two steps: changePhone asks the server to send a code
 * and opens EnterCodeActivity for request 589, and onActivityResult copies the confirmed number
 * back. updateProfile then posts the object and the last picked image as multipart, and on success
 * saves the user and rewrites the database user state before finishing.
 */
package com.norsaria.hessati.main.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toFile
import br.com.sapereaude.maskedEditText.MaskedEditText
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.gson.Gson
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.loadImage
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.api.model.EnterPhoneResult
import com.norsaria.hessati.auth.EnterCodeActivity
import com.orhanobut.hawk.Hawk
import id.zelory.compressor.Compressor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_student_profile.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class StudentProfileActivity : AppCompatActivity() {
    /**
     * Starts as a User with every field null so the listeners have an object to write into;
     * onCreate replaces it before any view is bound.
     */
    private var userModel: UpdateAccountResult.Data.User? = UpdateAccountResult.Data.User(
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null
    )
    /**
     * API gender values, in the same order as gendersText so a spinner position maps straight
     * across: position 0 stores "male" and position 1 stores "female".
     */
    private var genders = mutableListOf<String>("male", "female")
    /**
     * Localized spinner labels, filled in initView because the resources are needed to build them.
     */
    private var gendersText = mutableListOf<String>()


    /**
     * Files returned by the picker; while it is empty, updateProfile passes null for the image
     * argument.
     */
    private var image = ArrayList<File>()
    /**
     * Which picker request is pending: start stores its argument here, and the result callback
     * only accepts a photo when it equals 4.
     */
    private var selectedImage = 0

    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which the Activity Result API requires.
     */
    private val startForProfileImageResult =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            val resultCode = result.resultCode
            val data = result.data

            when (resultCode) {
                Activity.RESULT_OK -> {
                    // On RESULT_OK the picker's intent carries the file URI; the non-null
                    // assertion throws if it is absent, and toFile only accepts a file-scheme URI.
                    val fileUri = data?.data!!

                    if (selectedImage == 4) {
                        // Files pile up in this list, and updateProfile reads the last one.
                        image.add(fileUri.toFile())
                        photo.setImageURI(fileUri)
                    }
                }

                ImagePicker.RESULT_ERROR -> {
                    // ImagePicker.getError reads the error message the library placed in the
                    // result intent.
                    showToast(ImagePicker.getError(data))
                }

                else -> {
                    // Any other result code, such as RESULT_CANCELED when the user backs out of
                    // the picker, ends here.
                    showToast("Task Cancelled")
                }
            }
        }


    override fun attachBaseContext(base: Context) {
        // Replaces the base context with the one LocaleManager.setLocale returns before anything
        // else uses it, so resources looked up by this activity come from that context.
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
        // Only request 589 with RESULT_OK counts; the number goes into userModel, which
        // updateProfile sends, and into the visible field.
        if (requestCode == 589 && resultCode == Activity.RESULT_OK) data?.data?.toString()?.let { phone ->
            userModel?.phone = phone
            phone_number_text.setText(phone)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_profile)

        // A non-empty "data" extra is parsed as JSON into a User; a missing or empty one loads the
        // stored user instead. initView must run after this so it reads the replaced object.
        userModel = if (intent.getStringExtra("data").isNullOrEmpty()) {
            com.norsaria.hessati.utils.getUser()
        } else
            Gson().fromJson(
                intent.getStringExtra("data"),
                UpdateAccountResult.Data.User::class.java
            )

        initView()

        // Phone changes go through the verification dialog rather than through the save button.
        edit.setOnClickListener {
            changePhone()
        }
    }

    private fun changePhone() {
        // Fixed country code; the number sent is "(+966) " followed by the raw digits, so raw
        // 512345678 becomes "(+966) 512345678".
        val countryCodeText = "+966"
        val dialogBuilder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val inflater = this.layoutInflater
        val dialogView: View =
            inflater.inflate(R.layout.dialog_change_number, null)

        dialogBuilder.setView(dialogView)
        val changePhoneDialog = dialogBuilder.create()
        changePhoneDialog.setCancelable(true)
        // No title bar and a transparent window background, so only the dialog layout's own shape
        // shows while the reveal animation runs.
        changePhoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val backgroundCard: Drawable = ColorDrawable(Color.TRANSPARENT)

        changePhoneDialog.window?.setBackgroundDrawable(backgroundCard)
        val phoneNumber = dialogView.findViewById(R.id.phone_number) as MaskedEditText

        val verifyCode = dialogView.findViewById(R.id.verify_code) as Button

        verifyCode.setOnClickListener {
            // getRawText gives the typed characters without the mask's symbols; empty input stops
            // here with the required-field toast.
            if (phoneNumber.getRawText() == null || phoneNumber.getRawText()
                    .isEmpty()
            ) {
                showToast(getString(R.string.phone_number_is_required))
                return@setOnClickListener
            }

            // Fewer than 9 raw characters is rejected, so 51234567 (eight) fails while 512345678
            // (nine) passes.
            if (phoneNumber.getRawText().length < 9) {
                showToast(getString(R.string.number_invalid))

                return@setOnClickListener
            }

            hideKeyboard(this)

            // Declared before the call so both callbacks can release the subscription through this
            // captured variable once the response is handled.
            var disposable: Disposable? = null

            showLoading()
            val apiService = ApiService.Factory.create()
            disposable = apiService.update_phone_number(
                "(${countryCodeText}) ${phoneNumber.getRawText()}"
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(
                    { result: EnterPhoneResult ->
                        when (result.message) {
                            "success" -> {
                                // Only a "code_sent_successfully" result moves on; any other data
                                // on a "success" message just closes the dialog.
                                if (result.data?.result == "code_sent_successfully") {
                                    val bundle = Bundle()
                                    bundle.putString(
                                        "PhoneNumber",
                                        "(${countryCodeText}) ${phoneNumber.getRawText()}"
                                    )
                                    // The same formatted number and a TYPE flag go to
                                    // EnterCodeActivity, and request code 589 routes its answer to
                                    // onActivityResult.
                                    bundle.putBoolean("TYPE", true)
                                    val intent = Intent(this, EnterCodeActivity::class.java)
                                    intent.flags = 0
                                    intent.putExtras(bundle)
                                    startActivityForResult(intent, 589)
                                }
                            }
                            else -> {
                                // The attempts-limit error gets its own message; every other
                                // non-success message shows the generic error.
                                if (result.errors?.global == "you_exceeded_the_allowed_number_of_attempts_try_again_later") {
                                    showToast(getString(R.string.you_exceeded_the_allowed_number_of_attempts_try_again_later))

                                } else {
                                    showToast(getString(R.string.someError))

                                }
                            }
                        }
                        // Runs for every response: the dialog and the loading indicator close and
                        // the subscription is released, whether or not a code was sent.
                        changePhoneDialog.dismiss()
                        dissmisLoading(this)
                        disposable?.dispose()

                    }, { e: Throwable ->
                        changePhoneDialog.dismiss()
                        dissmisLoading(this)
                        disposable?.dispose()

                        // A failed call closes the dialog and is only logged, with no toast for
                        // the user.
                        Log.e("Throwable", e.toString())
                    }
                )

        }

        changePhoneDialog.setOnShowListener {
            // The opening animation calls revealShow with true and no dialog; the back-key path
            // below passes false together with the dialog.
            revealShow(
                mainContainer,
                dialogView,
                true,
                null
            )
        }
        // Returns true only for the back key, so the closing animation and dismiss replace the
        // default cancel; other keys return false and are handled as usual.
        changePhoneDialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(
                    mainContainer,
                    dialogView,
                    false,
                    changePhoneDialog
                )
                changePhoneDialog.dismiss()
                true
            } else
                false
        }
        changePhoneDialog.show()
    }

    private fun initView() {
        // Labels must line up with genders by index, male first and female second.
        gendersText = mutableListOf(
            resources.getString(R.string.male),
            resources.getString(R.string.female)
        )


        // Normalizes gender to one of the two API values: anything other than "female", including
        // null or an empty string, becomes "male".
        if (userModel?.gender == "female")
            userModel?.gender = "female"
        else
            userModel?.gender = "male"

        // The hint shows the label for the normalized gender before the user picks anything.
        val genderHint = when (userModel?.gender) {
            "male" -> resources.getString(R.string.male)
            "female" -> resources.getString(R.string.female)
            else -> {
                resources.getString(R.string.choose_gender)
            }
        }

        NorsariaSpinner(
            spinner = findViewById(R.id.gender_spinner),
            adapter = getDefaultSpinnerAdapter(
                this@StudentProfileActivity,
                genderHint,
                gendersText
            ),
            callback = object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    // The position indexes genders directly, so picking the second label stores
                    // "female".
                    userModel?.gender = genders[position]
                }

            },
            defaultHintColor = resources.getColor(R.color.colorHint)
        )


        back.setOnClickListener { finish() }

        full_name_text.setText(userModel?.name)

        email_text.setText(userModel?.email)
        phone_number_text.setText(userModel?.phone)

        photo_section.setOnClickListener {
            // Request code 4 is stored by start and checked in the picker callback, so only this
            // path updates photo and image.
            start(4)
        }

        // Shows the current server image until a picked file replaces it in the callback.
        photo.loadImage(userModel?.image)


        // After a 10 ms debounce, each edit copies the trimmed text into userModel, so saving
        // sends what is typed without reading the views again.
        full_name_text.textChangeEvents()
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe { result ->

                userModel?.name = result?.text.toString().trim()
            }

        // Same pattern for the email field, also trimmed before it is stored.
        email_text.textChangeEvents()
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe { result ->

                userModel?.email = result?.text.toString().trim()
            }
        save_button.setOnClickListener {
            updateProfile()
        }


    }

    private fun updateProfile() {
        // A missing type shows a toast without returning, so the request below still runs and
        // sends an empty string for type.
        if (userModel?.type.isNullOrEmpty()) {
            showToast(
                getString(R.string.type_is_required)
            )
        }

        // A missing name is the only check here that stops before the network call.
        if (userModel?.name.isNullOrEmpty()) {
            showToast(
                getString(R.string.full_name_is_required)
            )
            return
        }

        // Only the most recently picked file is compressed and attached under the "image" field
        // name; with no pick the argument is null.
        val image: MultipartBody.Part? = if (image.size > 0) {
            getMultipart(image.last().path, "image")
        } else null



        hideKeyboard(this)

        showLoading()

        var disposable: Disposable? = null

        val apiService = ApiService.Factory.create()
        // Null fields are sent as empty strings rather than left out. The arguments are
        // positional: five text parts, ten nulls, the image part, three nulls and a final
        // "positive" text part, in that order.
        disposable =
            apiService.update_account(
                RequestBody.create(MediaType.parse("text/plain"), userModel?.type ?: ""),
                RequestBody.create(MediaType.parse("text/plain"), userModel?.phone ?: ""),
                RequestBody.create(MediaType.parse("text/plain"), userModel?.name ?: ""),
                RequestBody.create(MediaType.parse("text/plain"), userModel?.email ?: ""),
                RequestBody.create(MediaType.parse("text/plain"), userModel?.gender ?: ""),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                image,
                null,
                null,
                null,

                RequestBody.create(MediaType.parse("text/plain"), "positive"),

                ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(
                    { result: UpdateAccountResult ->
                        when (result.message) {
                            "success" -> {
                                // Only "account_updated_successfully" saves the user and finishes;
                                // another result on a "success" message only hides the loading
                                // indicator.
                                if (result.data?.result == "account_updated_successfully") {
                                    saveUser(result.data?.user)
                                    // The local database user state is rewritten only when the
                                    // response carries a user_id.
                                    result.data?.user?.user_id?.let {
                                        val subject_id = arrayListOf<String?>()
                                        result.data?.user?.subjects?.forEach { id ->
                                            subject_id.add(id?.subject_id)
                                        }
                                        // Subject ids are de-duplicated, quoted and joined with ",
                                        // ", so ids 3, 5, 3 become "3", "5" as one string; no
                                        // subjects gives an empty string.
                                        val subjects_ids = if (subject_id.isNotEmpty()) {
                                            subject_id.distinct().joinToString { "\"$it\"" }
                                        } else {
                                            ""
                                        }
                                        // The old state is deleted before the new one is added.
                                        // The token is stored with a "bearer " prefix, online
                                        // defaults to "1", and other missing fields become empty
                                        // strings.
                                        DatabaseHelper.getHelper(this).deleteUserState()
                                        DatabaseHelper.getHelper(this).addUserState(
                                            it,
                                            result.data?.user?.online ?: "1",
                                            "bearer " + result.data?.user?.token,
                                            result.data?.user?.type ?: "",
                                            subjects_ids,
                                            LocaleManager.getLanguage(this),
                                            result.data?.user?.image ?: "",
                                            result.data?.user?.phone ?: "",
                                            result.data?.user?.email ?: "",
                                            result.data?.user?.name ?: "",
                                            result.data?.user?.gender ?: "",

                                            )
                                    }
                                    showToast(
                                        getString(R.string.your_update_successful),
                                        ToastableType.Success
                                    )
                                    finish()
                                }
                            }
                            else -> {

                                // Only the global error code picks the branch; field-level errors
                                // are read only under "validation_error".
                                when (result.errors?.global) {
                                    "token_invalid" -> {
                                        DatabaseHelper.getHelper(this).deleteUserState()
                                        // Clearing the stored token and user along with the
                                        // database state signs the user out locally.
                                        Hawk.put("Token", null)
                                        Hawk.put("User", null)

                                        showToast(getString(R.string.token_not_provided))
                                        // finishAffinity closes this activity and those below it
                                        // in the task with the same affinity before
                                        // AccountActivity opens.
                                        finishAffinity()
                                        startActivity(
                                            Intent(
                                                this,
                                                AccountActivity::class.java
                                            )
                                        )
                                        animateStart(this)
                                    }
                                    "validation_error" -> {

                                        // Each non-empty field error gets its own toast labeled
                                        // with the field name, so a name error shows "name: "
                                        // followed by the server's text.
                                        if (!result.errors?.account_type.isNullOrEmpty()) {
                                            showToast(
                                                "Account type: " + result.errors?.account_type
                                            )
                                        }
                                        if (!result.errors?.phone.isNullOrEmpty()) {
                                            showToast("phone: " + result.errors?.phone)
                                        }
                                        if (!result.errors?.name.isNullOrEmpty()) {
                                            showToast("name: " + result.errors?.name)
                                        }
                                        if (!result.errors?.email.isNullOrEmpty()) {
                                            showToast("email: " + result.errors?.email)
                                        }
                                        if (!result.errors?.birth_date.isNullOrEmpty()) {
                                            showToast(
                                                "birth_date: " + result.errors?.birth_date
                                            )
                                        }
                                        if (!result.errors?.gender.isNullOrEmpty()) {
                                            showToast("gender: " + result.errors?.gender)
                                        }
                                        if (!result.errors?.profile.isNullOrEmpty()) {
                                            showToast("profile: " + result.errors?.profile)
                                        }

                                        if (!result.errors?.degree.isNullOrEmpty()) {
                                            showToast("degree: " + result.errors?.degree)
                                        }
                                        if (!result.errors?.nationality.isNullOrEmpty()) {
                                            showToast(
                                                "nationality: " + result.errors?.nationality
                                            )
                                        }

                                        if (!result.errors?.bank_name.isNullOrEmpty()) {
                                            showToast("bank_name: " + result.errors?.bank_name)
                                        }
                                        if (!result.errors?.account_holder_name.isNullOrEmpty()) {
                                            showToast(
                                                "account_holder_name: " + result.errors?.account_holder_name
                                            )
                                        }
                                        if (!result.errors?.iban.isNullOrEmpty()) {
                                            showToast("iban: " + result.errors?.iban)
                                        }
                                        if (!result.errors?.account_number.isNullOrEmpty()) {
                                            showToast(
                                                "account_number: " + result.errors?.account_number
                                            )
                                        } else
                                            showToast(getString(R.string.noInternet))
                                    }
                                    else -> {
                                        // Any other global error shows the no-internet message.
                                        showToast(getString(R.string.noInternet))
                                    }
                                }
                            }
                        }

                        // Runs after every response, including a success that already called
                        // finish, to hide loading and release the subscription.
                        dissmisLoading(this)
                        disposable?.dispose()

                    }, { e: Throwable ->
                        dissmisLoading(this)
                        disposable?.dispose()
                        // Errors from the call itself are shown as the exception's text in a
                        // toast.
                        showToast(e.toString())
                    }
                )
    }


    /**
     * Compresses the file to a JPEG no larger than 800 by 800 at quality 75 and wraps it as a
     * form-data part named by type. The filename is URL-encoded, so a space becomes "+" (for
     * example a b.jpg turns into a+b.jpg).
     */
    private fun getMultipart(path: String, type: String): MultipartBody.Part {
        val imageUpload =
            Compressor(this).setMaxWidth(800).setMaxHeight(800).setQuality(75).setCompressFormat(
                Bitmap.CompressFormat.JPEG
            ).compressToFile(File(path))

        val stream: RequestBody = RequestBody.create(MediaType.parse("image/*"), imageUpload)
        return MultipartBody.Part.createFormData(
            type,
            URLEncoder.encode(imageUpload.getName(), "utf-8"),
            stream
        )
    }

    /**
     * Records the request code for the result callback, then builds a picker intent with cropping,
     * gallery picks limited to PNG and JPEG types, a size cap of 2048 and at most 1080 by 1080
     * pixels, and launches it through startForProfileImageResult.
     */
    fun start(requestCode: Int) {
        selectedImage = requestCode
        ImagePicker.with(this)
            .crop()
            .galleryMimeTypes(
                arrayOf(
                    "image/png",
                    "image/jpg",
                    "image/jpeg"
                )
            )
            .compress(2048)
            .maxResultSize(1080, 1080)
            .createIntent { intent ->
                startForProfileImageResult.launch(intent)
            }
    }
}
