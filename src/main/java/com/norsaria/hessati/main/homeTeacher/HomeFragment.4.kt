package com.norsaria.hessati.main.homeTeacher

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.FetchUrl
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getUrl
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.loadCircleImage
import com.norsaria.hessati.utils.loadResourceImage
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.ParseException

class HomeFragment : Fragment() {


    private lateinit var activity: HomeActivity
    val timerHandler = Handler()

    companion object {

        var myCurrentOrder: HasOrderResult.Data.Order? = null

        @JvmField
        var mMap: GoogleMap? = null

        var runnableCodeForDescendingTimer: Runnable? = null

        fun clearAllMarkers() {
            mMap?.clear()
        }

        fun stopDescendingTimer() {
            descendingTimerHandler.removeCallbacksAndMessages(null)
        }
    }

    // on the way
    private var image3_new: RoundedImageView? = null
    private var customer_user_name2_new: TextView? = null
    private var customer_rating_bar2_new: RatingBar? = null
    private var call_customer2_new: CardView? = null
    private var chat_new: RelativeLayout? = null
    private var cancel_order_new: Button? = null
    var send_notification_new: Button? = null

    fun callTypeDialog(view: View, text1: String, result: (String?) -> Unit) {
        try {
            dissmisLoading(activity)
            val builder = AlertDialog.Builder(activity)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_call_type, null)
            builder.setView(dialogView)
            val dialog = builder.create()
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
            dialog?.setCancelable(true)

            (dialogView.findViewById<View>(R.id.title1) as TextView).text = text1
            dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
                dialog!!.dismiss()
            }
            dialogView.findViewById<Button>(R.id.videoCall).setOnClickListener {
                result.invoke("video")
                dialog!!.dismiss()
            }
            if (Build.VERSION.SDK_INT < 26) {
                (dialogView.findViewById<View>(R.id.shareScreen) as Button).visibility = View.GONE
            } else {
                dialogView.findViewById<Button>(R.id.shareScreen).setOnClickListener {
                    result.invoke("audio")
                    dialog!!.dismiss()
                }
            }
            // the stored token carries a 7-character prefix that is cut off for the link
            val shareLink = "https://tutoring.example/api/video/authenticate/${myCurrentOrder?.room_sid}?token=${Hawk.get("Token", "")?.substring(7)}"
            (dialogView.findViewById<View>(R.id.tv_dct_link) as TextView).text = shareLink
            dialogView.findViewById<Button>(R.id.btn_dct_copy_link).apply {
                this.setOnClickListener {
                    val clipboard = ContextCompat.getSystemService(getActivity_2(), ClipboardManager::class.java)
                    val clip = ClipData.newPlainText(resources.getString(R.string.share_screen), shareLink)
                    clipboard!!.setPrimaryClip(clip)
                    dialog!!.dismiss()
                }
            }
            dialog?.setOnShowListener {
                val btnPositive: Button? = (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                val btnNegative: Button? = it.getButton(DialogInterface.BUTTON_NEGATIVE)
                btnPositive?.layoutParams?.width = LinearLayout.LayoutParams.WRAP_CONTENT
                btnNegative?.layoutParams?.width = LinearLayout.LayoutParams.WRAP_CONTENT
                dialogView.parent.requestLayout()
            }
            dialog?.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss()
                }
                true
            }
            dialog!!.show()
            // the dialog closes by itself after 7 seconds
            val handler = Handler()
            val runnable = Runnable {
                dialog?.dismiss()
            }
            handler.postDelayed(runnable, 7000)
            dialog?.setOnDismissListener {
                handler.removeCallbacks(runnable)
            }

        } catch (ex: Throwable) {
            Log.i("Tutoring : ", Gson().toJson(ex))
        }

    }




    /***
     * calculate the arrive time based on google direction
     * */
    fun calcTimeByDirection() {
        val localUser = DatabaseHelper(activity).localUser
        val currentLoc = LatLng(localUser?.latLocation
                ?: 0.0, localUser?.longLocation ?: 0.0)
        val order = LatLng(myCurrentOrder?.latitude?.toDouble() ?: 0.0, myCurrentOrder?.longitude?.toDouble()
                ?: 0.0)

        var compositeDisposable: Disposable? = null
        var duration: Int? = null
        compositeDisposable = LocationUtil.getDurationObservable(activity, currentLoc, order)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({
                    compositeDisposable?.dispose()
                    var time = 0
                    it.routes?.firstOrNull()?.legs?.map {
                        time += (it.duration?.value ?: 0)
                    }
                    duration = time
                    initDescendingTimerForArrival(duration)
                }, {
                    compositeDisposable?.dispose()
                })
    }

    /*** loads the pending teacher offers and shows the cup image
     * */
    fun getOffersData() {
        var disposable: Disposable? = null
        hideKeyboard(activity)
        disposable = ApiService.create().getTeacherOffers("https://tutoring.example/api/orders/teacher_offers?page=1&status=PENDING")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({
                    val cup_image = view?.findViewById<ImageView>(R.id.cup_image)
                    if (it?.data?.size ?: 0 > 0) {
                        cup_image?.visibility = View.VISIBLE
                        cup_image?.loadResourceImage(R.drawable.cup_2)
                    } else {
                        cup_image?.visibility = View.VISIBLE
                        cup_image?.loadResourceImage(R.drawable.cup_1)
                    }
                    disposable?.dispose()
                }, {
                    disposable?.dispose()
                    view?.findViewById<ImageView>(R.id.cup_image)?.visibility = View.VISIBLE
                    view?.findViewById<ImageView>(R.id.cup_image)?.loadResourceImage(R.drawable.cup_1)
                })

    }

    private fun drawLineLocation(from_shortest: LatLng, to_shortest: LatLng) {
        try {
            if ((myCurrentOrder?.latitude?.length ?: 0) > 0 && (myCurrentOrder?.longitude?.length
                            ?: 0) > 0) {
                drawShortestPath(from_shortest, to_shortest)
            }
        } catch (ex: Throwable) {
        }
    }

    private fun drawShortestPath(from: LatLng, to: LatLng) {
        try {

            val url = getUrl(activity, from, to)
            mMap?.let { FetchUrl(activity, it).execute(url) }
        } catch (ED: Throwable) {

        }
    }

    @Throws(ParseException::class)
    private fun initLessonStart() {
        mMap?.clear()
        timerHandler.removeCallbacksAndMessages(null)
        initTimer()

        view!!.findViewById<ImageView>(R.id.time_image).loadResourceImage(R.drawable.clock_4)
        val finishBtn = view!!.findViewById<Button>(R.id.finish_lesson)
        finishBtn.setOnClickListener {
            activity.findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.lesson_rate
        }

        val priceTotal: TextView = view!!.findViewById(R.id.price_total)
        priceTotal.text = "${((myCurrentOrder?.lesson_duration?.toFloat() ?: 0f) *
                (myCurrentOrder?.cost_per_hour?.toFloat() ?: 0f)).toInt()} SAR"
        var price_per_hour: TextView = view!!.findViewById(R.id.price_per_hour)
        price_per_hour.text = "${myCurrentOrder?.cost_per_hour} SAR"

    }

    private fun initOnTheWay() {
        image3_new?.let {
            it.loadCircleImage(myCurrentOrder?.customer?.image)
        }


        customer_user_name2_new?.text = myCurrentOrder?.customer?.name
        customer_rating_bar2_new?.rating = if (myCurrentOrder?.customer?.rating != null) myCurrentOrder?.customer?.rating!!.toFloat() else 0f

        call_customer2_new?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + myCurrentOrder?.customer?.phone)
                startActivity(intent)
            }
        })

        chat_new?.setOnClickListener {
            openMyRoom()
        }

        cancel_order_new?.setOnClickListener {
            val cancelOrderActivity = CancelOrderActivity.newInstance(activity as Context, myCurrentOrder?.id, false)
            cancelOrderActivity.cancelOrderDialog()
        }
        send_notification_new?.setOnClickListener {
            var disposable: Disposable? = null
            disposable = ApiService.create().sendDriverEnRoute(myCurrentOrder?.id!!.toString())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .distinctUntilChanged()
                    .subscribe({ result ->
                        disposable?.dispose()
                        if (result?.success == true) {
                            Toast.makeText(activity, result.message ?: "", Toast.LENGTH_SHORT).show()
                        }
                    }) { throwable ->
                        disposable?.dispose()
                        Log.i("throwable", throwable.message ?: "")
                    }
        }
    }
}
