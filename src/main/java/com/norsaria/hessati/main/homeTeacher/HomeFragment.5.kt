package com.norsaria.hessati.main.homeTeacher

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.EndOrderResult
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.RatingOptionsResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.Log_Purchase
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.logPurchse
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class HomeFragment : Fragment() {

    private lateinit var activity: HomeActivity

    private var ratingOptions: List<RatingOptionsResult.Data.RatingOption>? = null
    var lesson_time_section_new: RelativeLayout? = null

    val timerHandler = Handler()


    fun endLesson() {

        showLoading(activity)
        // Declared before assignment so the callbacks below can reference it and dispose the
        // subscription after the single response.
        var EndLessonDisposable: Disposable? = null
        EndLessonDisposable = ApiService.create().endOrder(myCurrentOrder?.order_id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(object : Consumer<EndOrderResult> {
                override fun accept(result: EndOrderResult?) {
                    // The String?.equals extension returns false for a null message, so a missing
                    // response body falls into the error branch.
                    if (result?.message.equals("success", true)) {
                        if (result?.data?.result == "lesson_has_been_ended_successfully") {
                            // The order returned by the end call replaces the stored one, so the
                            // purchase logging below sees the ended order rather than the earlier
                            // copy.
                            myCurrentOrder= result?.data?.order



                            Log_Purchase(getActivity_2(), myCurrentOrder)

                            logPurchse(getActivity_2(), myCurrentOrder)

                            // A null payment_method also counts as not cash here, so the rating
                            // dialog is requested for it too.
                            if (!myCurrentOrder?.payment_method.equals("cash", true)){
                                getRatingOption(false, myCurrentOrder)

                            }

                            // A null token removes every pending runnable on timerHandler, which
                            // stops the running lesson timer before its section is hidden.
                            timerHandler.removeCallbacksAndMessages(null)
                            lesson_time_section_new?.visibility=View.GONE
                            hasOrder()
                            initEvents()

                        } else {   getActivity_2()?.let { showToast(it, result?.message ?: "",
                            ToastableType.Warning) }}
                    } else {
                        if (result?.errors?.global == "token_invalid") {
                            // Session expired: clear stored credentials and return to the login screen
                            val databaseHelper = DatabaseHelper.getHelper(getActivity_2())
                            databaseHelper.deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(getActivity_2(), resources.getString(R.string.token_not_provided))
                            // Finishing the whole task first means Back from the login screen
                            // cannot return to signed-in screens.
                            getActivity_2().finishAffinity()
                            getActivity_2().startActivity(Intent(getActivity_2(), AccountActivity::class.java))
                            animateStart(getActivity_2())

                        } else {
                            showToast(getActivity_2(), getActivity_2().resources.getString(R.string.someError))

                            hasOrder()
                            dissmisLoading(getActivity_2())
                        }

                    }
                    EndLessonDisposable?.dispose()

                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable?) {
                    hasOrder()
                    dissmisLoading(getActivity_2())
                    EndLessonDisposable?.dispose()
                    Log.e("Throwable", throwable.toString())
                }
            })
    }


    private fun getRatingOption(isPaid:Boolean, order: HasOrderResult.Data.Order?){
        showLoading(activity)

        var disposable: Disposable? = null
        disposable  = ApiService.create().getRatingOptions()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(object : Consumer<RatingOptionsResult> {
                override fun accept(result: RatingOptionsResult?) {
                    if (result?.message.equals("success", true)) {
                        // Falls back to an empty list, so ratingOptions is never null after a
                        // successful response.
                        ratingOptions = result?.data?.rating_options ?: ArrayList()
                        // isPaid picks initPaid(); order is only used by the rating dialog branch.
                        if (isPaid){
                            initPaid()

                        }else{
                            showRatingDialog(order)
                        }

                    } else {
                        if (result?.errors?.global == "token_invalid") {
                            // Session expired: clear stored credentials and return to the login screen
                            val databaseHelper = DatabaseHelper.getHelper(getActivity_2())
                            databaseHelper.deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(getActivity_2(), resources.getString(R.string.token_not_provided))
                            getActivity_2().finishAffinity()
                            getActivity_2().startActivity(Intent(getActivity_2(), AccountActivity::class.java))
                            animateStart(getActivity_2())

                        } else {
                            showToast(getActivity_2(), getActivity_2().resources.getString(R.string.someError))

                            hasOrder()
                        }
                    }
                    // Runs for every response branch, including token expiry, so the loading
                    // indicator never stays up after a reply.
                    dissmisLoading(getActivity_2())
                    disposable?.dispose()
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable?) {
                    hasOrder()
                    dissmisLoading(getActivity_2())
                    disposable?.dispose()
                    Log.e("Throwable", throwable.toString())
                }
            })
    }

    /**
     * These members are shared by all instances and outlive any single fragment, so myCurrentOrder
     * persists across recreation.
     */
    companion object {
        var runnableCodeForDescendingTimer: Runnable? = null

        fun clearAllMarkers() {
            // Does nothing while mMap is null.
            mMap?.clear()
        }

        var myCurrentOrder: HasOrderResult.Data.Order? = null


        fun stopDescendingTimer() {
            // Cancels every pending post on descendingTimerHandler, not only
            // runnableCodeForDescendingTimer.
            descendingTimerHandler.removeCallbacksAndMessages(null)
        }
    }
}
