/*
 * Collects a new user's first profile details, sends them to the account update endpoint and moves
 * the user on according to the server's reply. Spinners, text listeners and a terms checkbox all
 * write into one shared userModel, and updateProfile later reads it. The phone number arrives as
 * the PhoneNumber intent extra. On success the returned user, token and a local user-state row are
 * saved, and the next screen is chosen from the user type. On failure, an invalid token clears the
 * session and returns to AccountActivity; a validation error shows one toast per field, and any
 * other reply shows the whole response.
 */
package com.norsaria.hessati.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.main.pages.PagesActivity
import com.norsaria.hessati.utils.Log_SignUp
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.logSignUp
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_main_profile.*
import okhttp3.MediaType
import okhttp3.RequestBody

class MainProfileActivity : AppCompatActivity() {
    private var disposable: Disposable? = null

    /**
     * Server codes for user type. A spinner position is used directly as an index here, so the
     * order must match the labels added to userTypesText in initView: 0 is customer (student) and
     * 1 is service_provider (teacher).
     */
    private var userTypes = mutableListOf("customer","service_provider")
    /**
     * Display labels for the type spinner, filled from string resources in initView.
     */
    private var userTypesText : MutableList<String?> = mutableListOf()

    /**
     * Server codes for gender, indexed by spinner position in the same order as gendersText.
     */
    private var genders = mutableListOf("male","female")
    private var gendersText : MutableList<String?> = mutableListOf()


    /**
     * The single mutable record that every listener writes and updateProfile validates and sends.
     * It is also serialized as the data extra for UpdateProfileActivity.
     */
    private var userModel = UpdateAccountResult.Data.User()


    /**
     * The locale is applied to the base context before any resources are read, so the labels built
     * in initView use the chosen language.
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
        setContentView(R.layout.activity_main_profile)
        // Phone comes only from the intent. If the extra is missing it stays null and is later
        // sent as an empty text part.
        userModel.phone =  intent.getStringExtra("PhoneNumber")
        initView()
    }


    private  fun initView() {
        submit_button.setOnClickListener {
            updateProfile()
        }

        // The lists are cleared before they are filled, so running initView again does not add
        // duplicate labels.
        userTypesText.clear()
        userTypesText.apply {
            add(resources.getString(R.string.student))
            add(resources.getString(R.string.teacher))
        }

        gendersText.clear()
        gendersText.apply {
            add(resources.getString(R.string.male))
            add(resources.getString(R.string.female))

        }

        // Choosing an entry stores its server code, not its label, in userModel.type.
        NorsariaSpinner(
            spinner = user_type_spinner,
            adapter = getDefaultSpinnerAdapter(this, resources.getString(R.string.choose_user_type), userTypesText),
            callback = object : NorsariaSpinner.Callback {

                override fun onItemSelected(position: Int) {
                    userModel.type = userTypes[position]
                }
            },
            defaultHintColor = resources.getColor(R.color.colorHint)
        )

        NorsariaSpinner(
            spinner = gender_spinner,
            adapter = getDefaultSpinnerAdapter(this, resources.getString(R.string.choose_gender), gendersText),
            callback = object : NorsariaSpinner.Callback {

                override fun onItemSelected(position: Int) {
                    userModel.gender = genders[position]
                }
            },
            defaultHintColor = resources.getColor(R.color.colorHint)
        )


        // Each text change, after a 10 ms debounce, overwrites userModel.name with the trimmed
        // text. So the model always holds the latest field value, without a read at submit time.
        full_name_text
            .textChangeEvents()
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe {
                userModel.name = it?.text.toString().trim()
            }

        email_text
            .textChangeEvents()
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe {
                userModel.email = it?.text.toString().trim()
            }

        // Tapping the terms text opens PagesActivity with PAGE set to PRIVACY, so the user can
        // read the terms before ticking the box.
        checkbox_text.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("PAGE", "PRIVACY")
            val intent = Intent(this, PagesActivity::class.java)
            intent.flags = 0
            intent.putExtras(bundle)
            startActivity(intent)
        }

        // The submit button is enabled and turned black only while the box is ticked.
        // updateProfile still checks the box itself.
        checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                submit_button.setBackgroundColor(resources.getColor(android.R.color.black))
                submit_button.isEnabled = true
            } else {
                submit_button.setBackgroundColor(resources.getColor(R.color.colorHint))
                submit_button.isEnabled = false
            }
        }
    }

    /**
     * Checks run in a fixed order (type, then name, then terms) and stop at the first failure with
     * one toast. Email and gender are optional and are sent as empty strings when unset.
     */
    private fun updateProfile() {
        if (userModel.type.isNullOrEmpty()) {
            showToast(resources.getString(R.string.type_is_required))
            return
        }

        if (userModel.name.isNullOrEmpty()) {
            showToast(resources.getString(R.string.full_name_is_required))
            return
        }


        if (!checkbox.isChecked) {
            showToast(
                resources.getString(R.string.you_have_approve_terms_before_continue)
            )
            return
        }


        // Keyboard and loading indicator are handled before the request. Both subscriber paths
        // below dismiss the loading indicator again.
        hideKeyboard()
        showLoading()

        val apiService = ApiService.create()
        // The five text parts go in this fixed order: type, phone, name, email, gender. The
        // remaining fourteen parameters are passed as null.
        disposable = apiService.update_account(
            RequestBody.create(MediaType.parse("text/plain"), userModel.type ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel.phone ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel.name ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel.email ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), userModel.gender ?: ""),
            null, null, null, null, null, null, null,
            null, null, null, null, null, null, null
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({
                // Only message success together with result logged_in_successfully leads to any
                // action. A success reply with any other result just dismisses the loading
                // indicator.
                when (it.message) {
                    "success" -> {
                        if (it.data?.result == "logged_in_successfully") {

                            saveUser(it.data?.user)

                            // The token is stored under Token with a Bearer prefix. The user-state
                            // row below receives the same token with a lowercase bearer prefix.
                            Hawk.put("Token", "Bearer ${it.data?.user?.token}")

                            // The local user-state row is written only when the server returned a
                            // user_id.
                            it.data?.user?.user_id?.let { id ->
                                // distinct subject ids, each wrapped in quotes
                                var subjects: String
                                val subjectIds = mutableListOf<String?>()
                                it.data?.user?.subjects?.forEach {
                                    subjectIds.add(it?.subject_id)
                                }
                                // For subject ids 3, 5, 3 the distinct ids 3 and 5 are each quoted
                                // and joined with the default comma-and-space separator, giving
                                // "3", "5". No subjects gives an empty string.
                                subjects =  if (subjectIds.isNotEmpty()) {
                                    subjectIds.distinct().joinToString { "\"$it\"" }
                                } else {
                                    ""
                                }

                                // The previous state is deleted before the new row is added, so
                                // stale session data does not linger beside the new user.
                                DatabaseHelper.getHelper(this).deleteUserState()
                                DatabaseHelper.getHelper(this).addUserState(
                                    id,
                                    it.data?.user?.online ?: "1",
                                    "bearer ${it.data?.user?.token}",
                                    it.data?.user?.type ?: "",
                                    subjects,
                                    LocaleManager.getLanguage(this),
                                    it.data?.user?.image ?: "",
                                    it.data?.user?.phone ?: "",
                                    it.data?.user?.email ?: "",
                                    it.data?.user?.name ?: "",
                                    it.data?.user?.gender ?: ""
                                )
                            }

                            Log_SignUp(this,"FORM")
                            logSignUp(this, "FORM")

                            // The service_provider case is decided by the type picked locally, and
                            // the filled model is handed to UpdateProfileActivity as JSON. The
                            // other two branches go by the type the server returned, so the
                            // HomeActivity branch runs only when the server reports
                            // service_provider but the local choice was not.
                            if (userModel.type.equals("service_provider")) {

                                val bundle = Bundle()
                                bundle.putString(
                                    "data", Gson().toJson(userModel)
                                )
                                val intent = Intent(this, UpdateProfileActivity::class.java)
                                intent.flags = 0
                                intent.putExtras(bundle)
                                startActivity(intent)

                            } else if (it.data?.user?.type == "customer") {

                                startActivity(Intent(this, MainActivity::class.java))
                                // The FirstTime and Register flags are set only for customers,
                                // after MainActivity has been started.
                                Hawk.put("FirstTime", true)
                                Hawk.put("Register", true)
                                showToast(
                                    resources.getString(R.string.register_successfully),
                                    ToastableType.Success
                                )

                            } else if ((it.data?.user?.type ?: "") == "service_provider") {
                                startActivity(Intent(this, HomeActivity::class.java))
                            }
                            // Every logged-in case ends here, removing this task's activities so
                            // Back cannot return to the sign-up form.
                            finishAffinity()
                        }
                    }

                    else -> {
                        // An invalid token wipes the local state row and the Token and User keys.
                        // The task is then finished and AccountActivity is started so the user can
                        // sign in again.
                        if (it.errors?.global == "token_invalid") {
                            DatabaseHelper.getHelper(this).deleteUserState()
                            Hawk.put("Token",  null)
                            Hawk.put("User",  null)
                            showToast(resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this, AccountActivity::class.java))
                            animateStart()
                        } else if ((it.errors?.global ?: "") == "validation_error") {
                            if(it.errors?.account_type.isNullOrEmpty().not()) {
                                showToast(
                                    "Account type: ${it.errors?.account_type}"
                                )
                            }

                            if(it.errors?.phone.isNullOrEmpty().not()) {
                                showToast("phone: ${it.errors?.phone}")
                            }

                            if(it.errors?.name.isNullOrEmpty().not()) {
                                showToast("name: ${it.errors?.name}")
                            }

                            if(it.errors?.email.isNullOrEmpty().not()) {
                                showToast("email: ${it.errors?.email}")
                            }

                            if(it.errors?.birth_date.isNullOrEmpty().not()) {
                                showToast("birth_date: ${it.errors?.birth_date}")
                            }

                            if(it.errors?.gender.isNullOrEmpty().not()) {
                                showToast("gender: ${it.errors?.gender}")
                            }
                        } else {
                            // Any other non-success reply is shown as the response object's
                            // toString text.
                            showToast(it.toString())
                        }
                    }
                }
                dissmisLoading()
            }, {
                // A network or parsing failure ends the loading indicator and is only logged; no
                // toast is shown to the user.
                dissmisLoading()
                Log.e("Throwable", it.toString())
            })
    }
}
