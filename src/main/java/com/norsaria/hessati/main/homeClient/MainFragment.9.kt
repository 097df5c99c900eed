package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.Marker
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.SocketClient
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.MoveResponse
import com.norsaria.hessati.main.sheet.offers.OffersSheets
import com.norsaria.hessati.utils.SimpleDialog
import com.norsaria.hessati.utils.loadCircleImage
import com.norsaria.hessati.utils.loadResourceImage

class MainFragment : Fragment() {

    private var start_lesson_new: LinearLayout? = null
    private var cancel_button_new: LinearLayout? = null
    private var massage_button_new: RelativeLayout? = null
    private var ONLINE_LESSON_NEW: RelativeLayout? = null
    var bottom_sheet_new: RelativeLayout? = null
    private var teacher_image_new: RoundedImageView? = null
    private var teacher_user_name_new: TextView? = null
    private var teacher_specification_new: TextView? = null
    private var teacher_rating_bar_new: RatingBar? = null
    private var teacher_call_new: CardView? = null
    private var time_display_new: LinearLayout? = null
    private var time_image_new: ImageView? = null
    var on_the_way_section_new: RelativeLayout? = null
    private var time_excepted_section_new: LinearLayout? = null
    var shadow_bottom_new: View? = null
    var button2_new: Button? = null
    private var imageView7_new:ImageView?=null
    private var imageView6_new:ImageView?=null



    var mMarkers: MutableList<Marker>? = null

    private var bottomSheetDialog: OffersSheets? = null

    var mSocket: SocketClient? = null
    private var mainActivity: MainActivity? = null
    var teachers: MutableList<MoveResponse>? = null
    var teacherIsHere = false
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment.
     */
    val timerHandler: Handler = Handler()
    private val descendingTimerHandler: Handler = Handler()

    // Updates the bottom sheet, the lesson buttons and the teacher details for the current order status.
    private fun orderProcess() {

        // Requires mMarkers and teachers to be non-null; the !! calls throw otherwise.
        for (marker: Marker? in mMarkers!!) marker?.remove()
        mMarkers!!.clear()
        teachers!!.clear()

        mSocket?.provider_notify_user()

        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise; it is skipped when the fragment has no activity.
        activity?.runOnUiThread(orderProcess2(this))
        // A null order or any other status leaves the views unchanged; only the markers and
        // teacher list are cleared.
        when (myCurrentOrder?.status) {


            "RECEIVING_OFFERS" -> {
                bottomSheetDialog = null

                bottomSheetDialog = OffersSheets.getInstance(
                    mainActivity,
                    myCurrentOrder,
                    mapCamera@{
                        mapCameraMoverFunction()
                    }
                ) onCanceledOffer@{
                    bottom_sheet_new?.visibility = View.VISIBLE
                    shadow_bottom_new?.visibility=View.VISIBLE
                    hasOrder()
                }

                // The offers sheet cannot be dismissed by back or an outside tap; the cancel
                // callback is what restores the main bottom sheet.
                bottomSheetDialog?.isCancelable = false
                bottomSheetDialog?.show(
                    mainActivity!!.supportFragmentManager,
                    "bottomSheetDialog"
                )
                teacherIsHere = true

            }
            "TEACHER_IS_ON_HIS_WAY", "LESSON_STARTED" -> {


                // Closes the offers sheet, if one was shown, once the order has moved past
                // receiving offers.
                bottomSheetDialog?.dismiss()
                on_the_way_section_new?.visibility = View.VISIBLE
                ONLINE_LESSON_NEW?.visibility = View.GONE

                if (myCurrentOrder != null &&
                    myCurrentOrder?.status.equals("LESSON_STARTED", true) &&
                    myCurrentOrder?.is_remote == "0"
                ) {


                    start_lesson_new?.visibility = View.GONE
                    cancel_button_new?.visibility = View.GONE
                    massage_button_new?.visibility = View.GONE
                    teacher_call_new?.visibility = View.GONE
                    time_excepted_section_new?.visibility = View.GONE
                    time_display_new?.visibility = View.VISIBLE
                    time_image_new?.loadResourceImage(R.drawable.clock_4)
                    // Drops any pending timer callbacks before starting a new timer, so repeated
                    // status updates never leave two timers ticking.
                    timerHandler.removeCallbacksAndMessages(null)
                    initTimer()
                    teacherOfferPicked = false
                    pickedOfferCanceled = true
                }  else {
                    // teacher_arrived is compared as the string "1"; any other value, including
                    // null, keeps start disabled.
                    if (myCurrentOrder?.teacher_arrived == "1") {
                        start_lesson_new?.setOnClickListener(orderProcess5(this))
                        start_lesson_new?.alpha = 1f


                        // Once the teacher has arrived, the countdown to arrival is stopped and
                        // its text is replaced with the arrival message.
                        descendingTimerHandler.removeCallbacksAndMessages(null);
                        runnableCodeForDescendingTimer = null;
                        requireView().findViewById<TextView>(R.id.time_expected).text =
                            resources.getString(R.string.The_service_provider_is_in_the_desired_location)


                        teacherIsHere = true
                    } else {
                        start_lesson_new?.setOnClickListener {
                            SimpleDialog(
                                getMainActivity(),
                                start_lesson_new!!,
                                resources.getString(R.string.sorry2),
                                resources.getString(R.string.you_can_not_start_lesson_until_teacher_has_been_arrived),
                            )
                        }
                        // Dimmed to show it is disabled; the click only explains why the lesson
                        // cannot start yet.
                        start_lesson_new?.alpha = .5f
                    }

                    massage_button_new?.visibility = View.VISIBLE
                    teacher_call_new?.visibility = View.VISIBLE
                    start_lesson_new?.visibility = View.VISIBLE
                    cancel_button_new?.visibility = View.VISIBLE
                    time_display_new?.visibility = View.GONE

                }

                // Runs after the branch above, whose else path also covers remote lessons, so for
                // a started remote lesson it hides the in-person sections that path just showed.
                if (myCurrentOrder != null &&
                    myCurrentOrder?.status.equals("LESSON_STARTED", true) &&
                    myCurrentOrder?.is_remote == "1"
                ) {

                    ONLINE_LESSON_NEW?.visibility = View.VISIBLE
                    bottom_sheet_new?.visibility = View.GONE
                    shadow_bottom_new?.visibility=View.GONE
                    on_the_way_section_new?.visibility = View.GONE
                    button2_new?.setOnClickListener(orderProcess7(this))
                    imageView7_new?.setOnClickListener {
                        val intent = Intent(Intent.ACTION_DIAL)
                        intent.data = Uri.parse("tel:" + myCurrentOrder?.service_provider?.phone)
                        startActivity(intent)
                    }
                    imageView6_new?.setOnClickListener{
                        openMyRoom()
                    }
                }


                teacher_image_new?.loadCircleImage(myCurrentOrder?.service_provider?.image)

                // A missing provider or rating gives 0 stars.
                teacher_rating_bar_new?.rating =
                    (myCurrentOrder?.service_provider?.rating?.toFloat() ?: 0).toFloat()

                teacher_user_name_new?.text = myCurrentOrder?.service_provider?.name

                teacher_specification_new?.text = myCurrentOrder?.subject.let { it?.name }

                teacher_call_new?.setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + myCurrentOrder?.service_provider?.phone)
                    startActivity(intent)
                }
                massage_button_new?.setOnClickListener {
                    openMyRoom()
                }
                cancel_button_new?.setOnClickListener(orderProcess12(this))
            }
            "TEACHER_IS_READY_FOR_ONLINE_LESSON" -> {
                ONLINE_LESSON_NEW?.visibility = View.VISIBLE
                bottom_sheet_new?.visibility = View.GONE
                shadow_bottom_new?.visibility = View.GONE
                on_the_way_section_new?.visibility = View.GONE
                button2_new?.setOnClickListener {
                    startLesson2()
                }
                imageView7_new?.setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + myCurrentOrder?.service_provider?.phone)
                    startActivity(intent)
                }
                imageView6_new?.setOnClickListener{
                    openMyRoom()
                }
            }
        }
    }




    companion object {

        /**
         * Held in the companion object, so the current order and timer state are shared by all
         * instances and outlive a recreated fragment.
         */
        var myCurrentOrder: HasOrderResult.Data.Order? = null
        private var teacherOfferPicked: Boolean = false
        private var pickedOfferCanceled: Boolean = false
        private var runnableCodeForDescendingTimer: Runnable? = null

    }


}
