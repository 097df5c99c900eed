/*
 * Verifies a four-digit code sent to the phone number passed in the starting intent. Digits typed
 * into four single-character boxes are kept in code_1 to code_4, joined into model.code, and
 * posted to one of two endpoints. When the TYPE extra is true, confirm_code is used and the phone
 * is returned to the caller. Otherwise verify_code is used, which either opens registration or
 * stores the logged-in user and opens a home screen. A 60-second CountDownTimer keeps the resend
 * button disabled, and resending restarts it on success. onDestroy disposes the stored request and
 * cancels the timer.
 */
package com.norsaria.hessati.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.VertifyCodeModel
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showKeyboard
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.Log_LogIn
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_enter_code.*
import java.util.concurrent.TimeUnit

class EnterCodeActivity : AppCompatActivity() {
    /**
     * Holds only the most recently started request; each of enterPhone, sendCode and
     * sendCodewithResult overwrites it.
     */
    private var disposable: Disposable? = null
    /**
     * Read from the TYPE extra, defaulting to false. It decides whether the log_in button calls
     * sendCodewithResult or sendCode.
     */
    private var withResult = false
    private var timer: CountDownTimer? = null

    /**
     * Carries the phone and, just before submission, the joined code; the same instance is sent to
     * every endpoint.
     */
    private var model = VertifyCodeModel()
    private var code_1 = ""
    private var code_2 = ""
    private var code_3 = ""
    private var code_4 = ""


    /**
     * Wraps the base context in the one LocaleManager.setLocale returns, so the string resources
     * used for toasts resolve through it.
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
        setContentView(R.layout.activity_enter_code)

        // Must run before initViews, which copies model.phone into number_text; if the extra is
        // missing, the model keeps its default phone.
        intent.getStringExtra("PhoneNumber")?.let { model.phone = it }
        withResult = intent.getBooleanExtra("TYPE", false)

        // Resend stays disabled until the timer's onFinish enables it.
        resendCode.isEnabled = false

        resendCode.setOnClickListener {
            enterPhone()
        }

        code1.requestFocus()
        showKeyboard()
        initViews()


        // Counts 60000 ms in 1000 ms steps. The label shows whole seconds left, e.g. 59400 ms /
        // 1000 gives "59".
        timer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timer_text.text = (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                resendCode.isEnabled = true
            }
        }
        // The same timer object is restarted by enterPhone after a successful resend, so the
        // 60-second wait begins again.
        timer!!.start()
    }


    /**
     * Requests a new code for model.phone. The toast, disabled button and timer restart happen
     * only when message is "success" and data.result is exactly code_sent_successfully. Any other
     * success payload just dismisses the loading indicator.
     */
    private fun enterPhone() {
        hideKeyboard()
        showLoading()
        disposable = ApiService.create()
            .enter_phone_number(model.phone)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ (data, errors, message) ->
                if (message.equals("success",false)) {
                    if (data != null) {
                        if (data.result != null && data.result == "code_sent_successfully") {

                            showToast(resources.getString(R.string.code_sent_successfully), ToastableType.Success)
                            resendCode.isEnabled = false
                            if (timer != null)
                                timer!!.start()
                        }
                    }
                } else {
                    // Only the attempts-limit error gets its own message; every other failure
                    // shows the generic error.
                    if (errors?.global != null && errors.global == "you_exceeded_the_allowed_number_of_attempts_try_again_later")
                        showToast(resources.getString(R.string.you_exceeded_the_allowed_number_of_attempts_try_again_later))
                    else
                        showToast(resources.getString(R.string.someError))
                }
                dissmisLoading()
            }, { e ->
                dissmisLoading()
                Log.e("Throwable", e.toString())
            })
    }

    @SuppressLint("CheckResult")
    private fun initViews() {
        // Shows the phone the code was sent to, taken from the intent extra read in onCreate.
        number_text.text = model.phone

        log_in.setOnClickListener{
            if(withResult)
                sendCodewithResult()
            else
                sendCode()
        }

        // Each digit box moves focus to the next one; the last one submits the code.
        code1.textChangeEvents()
            .debounce(50, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe { textViewTextChangeEvent ->

                if (textViewTextChangeEvent.text.length == 1) {
                    code_1 = textViewTextChangeEvent.text.toString()
                    code2.requestFocus()
                }
            }



        code2.textChangeEvents()
            .debounce(50, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe { textViewTextChangeEvent ->

                if (textViewTextChangeEvent.text.length == 1) {
                    code_2 = textViewTextChangeEvent.text.toString()
                    code3.requestFocus()
                }
            }


        code3.textChangeEvents()
            .debounce(50, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe { textViewTextChangeEvent ->

                if (textViewTextChangeEvent.text.length == 1) {
                    code_3 = textViewTextChangeEvent.text.toString()
                    code4.requestFocus()
                }
            }


        code4.textChangeEvents()
            .debounce(50, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe { textViewTextChangeEvent ->

                if (textViewTextChangeEvent.text.length == 1) {
                    code_4 = textViewTextChangeEvent.text.toString()
                    // Filling the fourth box submits through the same click handler as the button,
                    // so withResult still picks the endpoint.
                    log_in.performClick()
                }
            }


    }


    private fun sendCode() {
        // All four digits must be present. The first empty one shows code_required and stops
        // before any request.
        if (code_1.isEmpty()) {
            showToast(resources.getString(R.string.code_required))
            return
        }
        if (code_2.isEmpty()) {
            showToast(resources.getString(R.string.code_required))
            return
        }
        if (code_3.isEmpty()) {
            showToast(resources.getString(R.string.code_required))
            return
        }
        if (code_4.isEmpty()) {
            showToast(resources.getString(R.string.code_required))
            return
        }
        // Concatenates in box order, e.g. "4", "0", "7", "1" becomes "4071".
        model.code=code_1+code_2+code_3+code_4
        hideKeyboard()
        showLoading()
        disposable = ApiService.create()
            .verify_code(model)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ (data, errors, message) ->
                if (message.equals("success",false)) {
                    // The server reports an unregistered number. MainProfileActivity is started
                    // with the phone under PhoneNumber, and this screen is not finished.
                    if (data?.result != null && data.result == "account_needs_to_be_registered_call_enter_user_information_service") {
                        val bundle = Bundle()
                        bundle.putString("PhoneNumber", model.phone)
                        val intent = Intent(this, MainProfileActivity::class.java)
                        intent.flags = 0
                        intent.putExtras(bundle)
                        startActivity(intent)

                    } else if (data != null &&data.result != null && data.result == "logged_in_successfully") {
                        Log_LogIn(this,"OTP")

                        saveUser(data.user)

                        // Hawk gets "Bearer " with a capital B plus the token. If the token is
                        // null, the text "null" is appended.
                        Hawk.put("Token","Bearer ${data.user?.token}")
                        // The local user state is replaced only when user_id is present;
                        // deleteUserState runs first, so just one row remains.
                        if(data?.user?.user_id!=null) {
                            val subjectIds = arrayListOf<String?>()
                            data?.user?.subjects?.forEach {
                                subjectIds.add(it?.subject_id)
                            }
                            // Subject ids are de-duplicated and quoted, then joined with ", ". For
                            // ids 3, 5, 3 this gives "3", "5" with quotes around each. A null id
                            // becomes "null" in quotes, and no subjects gives an empty string.
                            val subjects = if (subjectIds.isNotEmpty()) subjectIds.distinct()
                                .joinToString(transform = { "\"${it}\"" }) else ""
                            DatabaseHelper.getHelper(this).deleteUserState()
                            DatabaseHelper.getHelper(this).addUserState(
                                data?.user?.user_id!!,
                                data?.user?.online?:"1",
                                "bearer ${data?.user?.token}",
                                data?.user?.type?:"",
                                subjects,
                                LocaleManager.getLanguage(this),
                                data?.user?.image?:"",
                                data?.user?.phone?:"",
                                data?.user?.email?:"",
                                data?.user?.name?:"",
                                data?.user?.gender?:"",
                            )
                        }

                        // customer opens MainActivity and service_provider opens HomeActivity. The
                        // elvis binds before ==, so a null type compares as "" and opens neither.
                        if(data.user?.type=="customer"){
                            startActivity(Intent(this, MainActivity::class.java))
                        }else if(data.user?.type?: ""=="service_provider"){
                            startActivity(Intent(this, HomeActivity::class.java))
                        }
                        // Runs for any user type, so the task's activities finish even when no
                        // home screen was started.
                        finishAffinity()
                    }
                } else {
                    // On the attempts-limit error, the boxes keep their digits.
                    if (errors?.global != null && errors.global == "you_exceeded_the_allowed_number_of_attempts_try_again_later")
                        showToast(resources.getString(R.string.you_exceeded_the_allowed_number_of_attempts_try_again_later))
                    else {
                        showToast(resources.getString(R.string.code_error))
                        // Any other failure clears both the stored digits and the boxes and
                        // refocuses the first one. Each box must then be refilled before
                        // submission passes the empty checks.
                        code_1 = ""
                        code_2 = ""
                        code_3 = ""
                        code_4 = ""
                        code1.setText(null)
                        code2.setText(null)
                        code3.setText(null)
                        code4.setText(null)
                        code1.requestFocus()
                        showKeyboard()
                    }

                }
                dissmisLoading()
            }, { e ->
                dissmisLoading()
                Log.e("Throwable", e.toString())
            })
    }

    /**
     * Uses the same four-digit checks and joining as sendCode but posts to confirm_code. It stores
     * no user and does not navigate.
     */
    private fun sendCodewithResult() {
        if (code_1.isEmpty()) {
            showToast(resources.getString(R.string.code_required))
            return
        }
        if (code_2.isEmpty()) {
            showToast(resources.getString(R.string.code_required))
            return
        }
        if (code_3.isEmpty()) {
            showToast(resources.getString(R.string.code_required))
            return
        }
        if (code_4.isEmpty()) {
            showToast(resources.getString(R.string.code_required))
            return
        }
        model.code=code_1+code_2+code_3+code_4
        hideKeyboard()
        showLoading()
        disposable = ApiService.create()
            .confirm_code(model)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ (data, errors, message) ->
                if (message.equals("success",false)) {
                    val returnIntent = Intent()
                    // The caller gets the phone back as the result Intent's data Uri, with
                    // RESULT_OK.
                    returnIntent.data = Uri.parse(model.phone)
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                } else {
                    // Unlike sendCode, a wrong code here shows code_error but leaves the boxes and
                    // stored digits as they are.
                    if (errors?.global != null && errors.global == "you_exceeded_the_allowed_number_of_attempts_try_again_later")
                        showToast(resources.getString(R.string.you_exceeded_the_allowed_number_of_attempts_try_again_later))
                    else
                        showToast(resources.getString(R.string.code_error))

                }
                dissmisLoading()
            }, { e ->
                dissmisLoading()
                Log.e("Throwable", e.toString())
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the last stored request, so its callbacks stop updating views or starting
        // activities after destruction.
        disposable?.dispose()
        // Cancelling stops onTick from writing to timer_text after the activity is gone.
        timer?.cancel()
    }

}
