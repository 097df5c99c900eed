package com.norsaria.hessati.main.homeTeacher

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.LocationUtil
import com.norsaria.hessati.utils.loadResourceImage
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.ToastableType
import java.text.ParseException

class HomeFragment : Fragment() {

    var ONLINE_LESSON_NEW: RelativeLayout? = null
    var button2_new: Button? = null
    var button3_new: Button? = null
    var hello_section_new: RelativeLayout? = null
    private var imageView6_new: ImageView? = null
    private var imageView7_new: ImageView? = null
    var lesson_time_section_new: RelativeLayout? = null
    var new_order_new: RelativeLayout? = null
    var on_way_section_new: RelativeLayout? = null
    var paid_section_new: RelativeLayout? = null
    private var road_to_customer_image_new: ImageView? = null
    var road_to_customer_new: CardView? = null

    var studentPickedMyOffer: Boolean = false
    lateinit var activity: HomeActivity
        private set

    // Shows the home panels and wires the actions that match the current order's status.
    @Throws(ParseException::class)
    fun orderProcess() {
        // Removes the route drawn by an earlier call so only one polyline stays on the map.
        LocationUtil.shortestPathPolyline?.remove()
        // A finished order is detected by type, not status, and returns before any panel or
        // listener changes; the timer runnable reference is dropped too.
        if (myCurrentOrder?.type == "FINISHED") {
            getRatingOption(true, myCurrentOrder)
            runnableCodeForDescendingTimer = null
            return
        }
        activity.runOnUiThread {
            //show go to the course
            road_to_customer_new?.visibility = View.VISIBLE
        }
        road_to_customer_image_new?.loadResourceImage(R.drawable.go_1)
        road_to_customer_new?.setOnClickListener {
            // The URI is built when tapped, so it uses the order current at that moment.
            val gmmIntentUri =
                Uri.parse("http://maps.google.com/maps?daddr=${myCurrentOrder?.latitude},${myCurrentOrder?.longitude}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            startActivity(mapIntent)
        }

        // Statuses match case-insensitively. With no current order or a null status, no branch
        // matches and the panels stay as they were.
        if (myCurrentOrder?.status.equals("RECEIVING_OFFERS", true)) {
            hello_section_new?.visibility = View.GONE
            new_order_new?.visibility = View.VISIBLE
            ONLINE_LESSON_NEW?.visibility = View.GONE
            on_way_section_new?.visibility = View.GONE
            lesson_time_section_new?.visibility = View.GONE
            // view!! throws if this runs while the fragment has no view, so call it only between
            // view creation and destruction.
            view!!.findViewById<RelativeLayout>(R.id.paid_section).visibility = View.GONE
            paid_section_new?.visibility = View.GONE
            // A missing local user or order coordinate falls back to 0.0 for that value.
            drawLineLocation(
                LatLng(
                    DatabaseHelper(activity).getLocalUser()?.latLocation ?: 0.0,
                    DatabaseHelper(
                        activity
                    ).getLocalUser()?.longLocation ?: 0.0
                ),
                LatLng(
                    myCurrentOrder?.latitude?.toDouble() ?: 0.0,
                    myCurrentOrder?.longitude?.toDouble() ?: 0.0
                )
            )
            initNewOrder()
            addStudentMarker(myCurrentOrder)
        } else if (myCurrentOrder?.status.equals("TEACHER_IS_ON_HIS_WAY", true)) {
            getPublicRooms()
            hello_section_new?.visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.new_order).visibility = View.GONE
            new_order_new?.visibility = View.GONE
            on_way_section_new?.visibility = View.VISIBLE
            lesson_time_section_new?.visibility = View.GONE
            ONLINE_LESSON_NEW?.visibility = View.GONE
            paid_section_new?.visibility = View.GONE
            road_to_customer_new?.visibility = View.VISIBLE
            // show shortest path
            drawLineLocation(
                LatLng(
                    DatabaseHelper(activity).getLocalUser()?.latLocation ?: 0.0,
                    DatabaseHelper(
                        activity
                    ).getLocalUser()?.longLocation ?: 0.0
                ),
                LatLng(
                    myCurrentOrder?.latitude?.toDouble() ?: 0.0,
                    myCurrentOrder?.longitude?.toDouble() ?: 0.0
                )
            )
            calcTimeByDirection()
            initOnTheWay()
            // Set only once the order reaches the on-the-way status, and reset when an in-person
            // lesson starts.
            studentPickedMyOffer = true
        } else if (myCurrentOrder?.status.equals(
                "LESSON_STARTED",
                true
            ) && myCurrentOrder?.is_remote == "0"
        ) {
            road_to_customer_new?.visibility = View.GONE
            hello_section_new?.visibility = View.GONE
            new_order_new?.visibility = View.GONE
            on_way_section_new?.visibility = View.GONE
            ONLINE_LESSON_NEW?.visibility = View.GONE
            lesson_time_section_new?.visibility = View.VISIBLE
            paid_section_new?.visibility = View.GONE
            initLessonStart()
            studentPickedMyOffer = false
            // Clears markers and the route once an in-person lesson is running.
            mMap?.clear()
        } else if (myCurrentOrder?.status.equals(
                "TEACHER_IS_READY_FOR_ONLINE_LESSON",
                true
            )
        ) {
            road_to_customer_new?.visibility = View.GONE
            hello_section_new?.visibility = View.GONE
            new_order_new?.visibility = View.GONE
            on_way_section_new?.visibility = View.GONE
            lesson_time_section_new?.visibility = View.GONE
            paid_section_new?.visibility = View.GONE
            // The second button stays hidden until the remote lesson has started.
            button3_new?.visibility = View.GONE
            ONLINE_LESSON_NEW?.visibility = View.VISIBLE
            // While waiting for the student, this button only shows a warning toast instead of
            // opening the room.
            button2_new?.setOnClickListener {
                activity?.showToast(
                    resources.getString(R.string.WaitingforthestudentostarttheLesson),
                    ToastableType.Warning
                )
            }
            imageView6_new?.setOnClickListener {
                getPublicRooms()

                openMyRoom()
            }
            imageView7_new?.setOnClickListener {
                val intent = Intent(Intent.ACTION_DIAL)
                // ACTION_DIAL puts the customer's number in the dialer without placing the call.
                intent.data = Uri.parse("tel:${myCurrentOrder?.customer?.phone}")
                startActivity(intent)
            }
        } else if (myCurrentOrder?.status.equals(
                "LESSON_STARTED",
                true
            ) && myCurrentOrder?.is_remote == "1"
        ) {
            road_to_customer_new?.visibility = View.GONE
            hello_section_new?.visibility = View.GONE
            new_order_new?.visibility = View.GONE
            on_way_section_new?.visibility = View.GONE
            lesson_time_section_new?.visibility = View.GONE
            paid_section_new?.visibility = View.GONE
            ONLINE_LESSON_NEW?.visibility = View.VISIBLE
            button3_new?.visibility = View.VISIBLE
            button3_new?.setOnClickListener {
                activity?.showToast(
                    resources.getString(R.string.ThankYouEndClass),
                    ToastableType.Warning
                )
            }
            button2_new?.setOnClickListener {//response to live
                openMyRoom()
            }
            imageView6_new?.setOnClickListener {
                openMyRoom()
            }
            imageView7_new?.setOnClickListener {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${myCurrentOrder?.customer?.phone}")
                startActivity(intent)
            }
        }
    }

    companion object {
        /**
         * Companion state is shared by every HomeFragment instance and outlives any single one.
         */
        var myCurrentOrder: HasOrderResult.Data.Order? = null
        var mMap: GoogleMap? = null

        var runnableCodeForDescendingTimer: Runnable? = null
        fun clearAllMarkers() {
            mMap?.clear()
        }

        fun stopDescendingTimer() {
            // A null token removes every pending callback and message on this handler.
            descendingTimerHandler.removeCallbacksAndMessages(null)
        }
    }
}
