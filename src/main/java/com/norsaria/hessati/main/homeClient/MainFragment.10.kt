package com.norsaria.hessati.main.homeClient

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.MainReplay
import com.norsaria.hessati.api.basic.ValidationError
import com.norsaria.hessati.api.model.AccountResult
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.arabicToDecimal
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showSnakbar
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.ToastableType
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Shows the running lesson timer and the countdown to arrival, and starts a lesson for
 * myCurrentOrder.
 */
class MainFragment : Fragment() {
    private var mainActivity: MainActivity? = null
    internal val timerHandler = Handler()
    internal val descendingTimerHandler = Handler()

    /**
     * sdf.parse runs before the order_id check, so a timestamp not in "yyyy-MM-dd HH:mm:ss" form
     * throws ParseException out of here.
     */
    @Throws(ParseException::class)
    fun initTimer() {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var startTime = sdf.parse(myCurrentOrder?.start_lesson_timestamp)

        if (myCurrentOrder?.order_id != null) {
            // elapsed time since the lesson started, never negative
            val elapsed = Date().time - startTime.time
            val difference = (if (elapsed < 0) 0L else elapsed).toDouble()
            // Minutes come from the part of the Double's string before the dot, and seconds from
            // the fraction times 60. For example, 150000 ms gives "2.5", so minutes are 2 and
            // seconds are 0.5 * 60 = 30, shown as "00:02:30".
            var diffMinutes = (difference / (60 * 1000)).toString()
            var diffSeconds = "0"
            if (diffMinutes.contains(".")) {
                diffSeconds = diffMinutes.split(".")[1]
                diffMinutes = diffMinutes.split(".")[0]
                if (diffSeconds.isNotEmpty()) {
                    val seconds = "0.$diffSeconds".toDouble() * 60
                    diffSeconds = seconds.toInt().toString()
                }
            }
            // After the conversion above, seconds are at most 59, so this cut only matters when no
            // dot was found.
            if (diffSeconds.length > 3)
                diffSeconds = diffSeconds.substring(0, 3)

            // Under one minute the minutes show as "0" whatever the split gave.
            val currentMinutes: String = if (difference < 60 * 1000)
                "0"
            else diffMinutes

            // The hours field is always "00", so 60 minutes or more show as minutes past 59.
            requireView().findViewById<TextView>(R.id.time).text = arabicToDecimal(("00:" + String.format("%02d", currentMinutes.toInt()) + ":" + String.format("%02d", diffSeconds.toInt())))

            // Posts InitTimerRunnable one second later with the same start time.
            timerHandler.postDelayed(InitTimerRunnable(startTime), 1_000)
        }
    }

    /**
     * Shows the seconds as HH:mm:ss. For example, 3725 gives 1 hour, 2 minutes and 5 seconds,
     * shown as "01:02:05".
     */
    private fun initDescendingTimerForArrival(timeInSeconds: Int?) {
        // A null time leaves both the display and any queued tick untouched.
        if (timeInSeconds == null) return
        var hours = 0
        var minutes = 0
        var seconds = 0
        if (timeInSeconds < 60)
            seconds = timeInSeconds
        else if (timeInSeconds >= 3600) {
            hours = timeInSeconds / 3600    // is hours ( a full hour )
            minutes = (timeInSeconds % 3600) / 60
            seconds = timeInSeconds % 60
        } else {
            minutes = timeInSeconds / 60
            seconds = timeInSeconds % 60
        }
        requireView().findViewById<TextView>(R.id.time_expected).text = arabicToDecimal(
            (String.format("%02d", hours)) + ":" +
                    String.format("%02d", minutes) + ":" +
                    String.format("%02d", seconds)
        )

        // One runnable is kept in the companion object and reused for every tick until a started
        // lesson clears it.
        if (runnableCodeForDescendingTimer == null) runnableCodeForDescendingTimer = DescendingTimerRunnable()
        // Removes pending ticks first, so only one tick is ever queued on this handler.
        descendingTimerHandler.removeCallbacksAndMessages(null)
        descendingTimerHandler.postDelayed(runnableCodeForDescendingTimer!!, 1_000)
    }

    internal fun startLesson() {
        // The variable is declared before assignment so the callbacks can dispose their own
        // subscription. Results are delivered on the main thread after this call returns, so the
        // variable is set by then.
        var startLessonDisposable: Disposable? = null
        mainActivity!!.showLoading()
        startLessonDisposable = ApiService.create()
            .startOrder(order_id = myCurrentOrder?.order_id).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe(object : Consumer<MainReplay> {
                @Throws(Exception::class)
                override fun accept(replay: MainReplay) {
                    if (replay.message.equals("success", true)) {
                        val send_request1_result = replay.data
                        // Only this result stops the arrival countdown. Any other result under
                        // "success" just shows the server message.
                        if ((send_request1_result?.result ?: null) == "lesson_has_been_started_successfully") {
                            // Clearing the runnable means the next countdown builds a fresh one.
                            descendingTimerHandler.removeCallbacksAndMessages(null)
                            runnableCodeForDescendingTimer = null
                        } else
                            (mainActivity as Context).showToast(replay.message ?: "", ToastableType.Warning)
                    } else {
                        // A rejected token signs the user out. Stored state, token and user are
                        // cleared before the activity stack is finished and the account screen is
                        // opened.
                        val invalid = (replay.errors as ValidationError?)?.global ?: null
                        if (invalid == "token_invalid") {
                            DatabaseHelper.getHelper(mainActivity as Context).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            (mainActivity as Context).showToast(resources.getString(R.string.token_not_provided))
                            mainActivity!!.finishAffinity()
                            mainActivity!!.startActivity(Intent(mainActivity as Context, AccountActivity::class.java))
                            animateStart(mainActivity!! as Activity)
                        } else
                            (mainActivity as Context).showToast(mainActivity!!.resources.getString(R.string.someError))
                    }
                    // The order is reloaded after every reply, success or not, so the screen
                    // follows server state.
                    hasOrder()
                    dissmisLoading(mainActivity!! as Activity)
                    startLessonDisposable?.dispose()
                }
            }, object : Consumer<Throwable> {
                @Throws(Exception::class)
                override fun accept(t: Throwable) {
                    // A failed request still reloads the order and hides the loading view.
                    hasOrder()
                    dissmisLoading(mainActivity!! as Activity)
                    startLessonDisposable?.dispose()
                    Log.e("Throwable", t.toString())
                }
            })
    }

    /**
     * Same request and reply handling as startLesson.
     */
    private fun startLesson2() {
        var sendRequestDisposable2: Disposable? = null
        mainActivity!!.showLoading()
        sendRequestDisposable2 = ApiService.create()
            .startOrder(order_id = myCurrentOrder?.order_id)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe(object : Consumer<MainReplay> {
                @Throws(Exception::class)
                override fun accept(replay: MainReplay) {
                    if (replay.message.equals("success", true)) {
                        val send_request1_result = replay.data
                        if ((send_request1_result?.result ?: null) == "lesson_has_been_started_successfully") {
                            descendingTimerHandler.removeCallbacksAndMessages(null)
                            runnableCodeForDescendingTimer = null
                        } else
                            (mainActivity as Context).showToast(replay.message ?: "", ToastableType.Warning)
                    } else {
                        val invalid = (replay.errors as ValidationError?)?.global ?: null
                        if (invalid == "token_invalid") {
                            DatabaseHelper.getHelper(mainActivity as Context).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            (mainActivity as Context).showToast(resources.getString(R.string.token_not_provided))
                            mainActivity!!.finishAffinity()
                            mainActivity!!.startActivity(Intent(mainActivity as Context, AccountActivity::class.java))
                            animateStart(mainActivity!! as Activity)
                        } else
                            (mainActivity as Context).showToast(mainActivity!!.resources.getString(R.string.someError))
                    }
                    hasOrder()
                    dissmisLoading(mainActivity!! as Activity)
                    sendRequestDisposable2?.dispose()
                }
            }, object : Consumer<Throwable> {
                @Throws(Exception::class)
                override fun accept(t: Throwable) {
                    hasOrder()
                    dissmisLoading(mainActivity!! as Activity)
                    sendRequestDisposable2?.dispose()
                    Log.e("Throwable", t.toString())
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 2020 sits outside the else-if chain, so payment data reloads whatever the
        // result code.
        if (requestCode == 2020)
            getPaymentData()
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            checkPermission()

        } else if (requestCode == 200 && resultCode == Activity.RESULT_CANCELED)
            // A cancelled request for codes 200, 251 or 252 shows a snackbar whose action retries
            // that step.
            mainActivity!!.showSnakbar(requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id, resources.getString(R.string.thisPermissionIsReq), action = {
                requireView().findViewById<CardView>(R.id.currentLocation).performClick()
            } )

        else if (requestCode == 251 && resultCode == Activity.RESULT_OK)
            checkPermission()

        else if (requestCode == 251 && resultCode == Activity.RESULT_CANCELED)
            mainActivity!!.showSnakbar(requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id, resources.getString(R.string.thisPermissionIsReq), action = {
                checkPermission()
            } )

        else if (requestCode == 252 && resultCode == Activity.RESULT_OK)
            checkMapPermission { initMapWithPermission() }

        else if (requestCode == 252 && resultCode == Activity.RESULT_CANCELED)
            // The retry for code 252 first shows the address skeleton and blanks the address text.
            mainActivity!!.showSnakbar(requireView().findViewById<CoordinatorLayout>(R.id.mainContainer).id, resources.getString(R.string.thisPermissionIsReq), action = {
                checkMapPermission {
                    requireView().findViewById<View>(R.id.addressSkeletonScreen).isVisible = true
                    requireView().findViewById<TextView>(R.id.addressText).text = ""
                }
            } )
        else if (requestCode == 205 && resultCode == Activity.RESULT_OK){
            // Code 205 reloads the order only on RESULT_OK.
            hasOrder()
        }
    }

    private fun getAccount() {
        var disposable: Disposable? = null
        disposable = ApiService.create().getAccount()
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe(object : Consumer<AccountResult> {
                @Throws(Exception::class)
                override fun accept(guestResultsObject: AccountResult) {
                    if (guestResultsObject.message.equals("success", true)) {
                        val result = guestResultsObject.data?.result ?: null
                        if (result == "successfully_loaded_the_debt") {
                            // Debt is read only when can_order is "0". A missing debt counts as 0.
                            if (guestResultsObject.data?.can_order == "0") {
                                val due = guestResultsObject.data?.debt?.toFloat() ?: 0f
                                // The debt is stored in MainActivity.money before it is passed on
                                // as text.
                                MainActivity.money = due
                                customerPaid(MainActivity.money.toString())
                            }
                        } else if (mainActivity != null)
                            (mainActivity as Context).showToast(guestResultsObject.message ?: "", ToastableType.Warning)
                    } else {
                        val invalid = guestResultsObject.errors?.global ?: null
                        if (invalid == "token_invalid") {
                            DatabaseHelper.getHelper(mainActivity as Context).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            (mainActivity as Context).showToast(resources.getString(R.string.token_not_provided))
                            mainActivity!!.finishAffinity()
                            mainActivity!!.startActivity(Intent(mainActivity as Context, AccountActivity::class.java))
                            animateStart(mainActivity!! as Activity)
                        } else
                            (mainActivity as Context).showToast(mainActivity!!.resources.getString(R.string.someError))
                    }
                    // The subscription disposes itself after one reply or one error.
                    disposable?.dispose()
                }
            }, object : Consumer<Throwable> {
                @Throws(Exception::class)
                override fun accept(t: Throwable) {
                    disposable?.dispose()
                    Log.e("Throwable", t.toString())
                }
            })
    }

    /**
     * Shared across fragment instances, so the current order and the countdown runnable outlive
     * this fragment.
     */
    companion object {
        var myCurrentOrder: HasOrderResult.Data.Order? = null
        var runnableCodeForDescendingTimer: Runnable? = null
    }
}
