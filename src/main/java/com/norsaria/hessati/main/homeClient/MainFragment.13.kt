package com.norsaria.hessati.main.homeClient

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import co.omarhaj.core.dao.Thread
import co.omarhaj.core.interfaces.ThreadType
import co.omarhaj.core.session.ChatSDK
import co.omarhaj.core.utils.DisposableList
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class MainFragment : Fragment() {

    private var rooms: List<Thread>? = null
    private val handler = Handler()
    val descendingTimerHandler = Handler()
    private lateinit var mainActivity: MainActivity

    private lateinit var disposableList: DisposableList


    private fun createRoom(roomName: String) {
        disposableList.add(ChatSDK.publicThread().createPublicThreadWithName(roomName, null, null, null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BiConsumer<Thread, Throwable?> {
                @Throws(Throwable::class)
                override fun accept(thread: Thread, throwable: Throwable?) {
                    if (throwable == null) {
                        this@MainFragment.getPublicRooms()
                    } else {
                        ChatSDK.logError(throwable)
                        Toast.makeText(
                            ChatSDK.shared().context(),
                            throwable.localizedMessage,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }))
    }

    private fun getPublicRooms() {
        this.rooms = ChatSDK.thread().getThreads(ThreadType.Public)
    }

    private fun openMyRoom() {
            if (this.rooms != null) {
                for (thread in this.rooms!!) {
                    if (thread.name == myCurrentOrder?.order_id) {
                        Hawk.put("RoomId", thread.entityID)
                        Hawk.put("OrderId", myCurrentOrder?.order_id)
                        ChatSDK.ui().startChatActivityForID(ChatSDK.shared().context(), thread.entityID)

                        return
                    }
                }
            }
        showToast(mainActivity, mainActivity.resources.getString(R.string.you_can_not_start_message)
        )
    }

    private fun showCancelDialog() {
        // Set up the AlertDialog
        val builder = AlertDialog.Builder(
            mainActivity,
            R.style.MyAlertDialogStyle
        )
        // Inflate the layout for the dialog
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_cancel, null)
        builder.setView(dialogLayout)
        val alert = builder.create()

        // Set alert properties
        alert.setCancelable(false)
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // get alert background transparent
        alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val ivCancelPayment = dialogLayout.findViewById<ImageView>(R.id.cancel)
        ivCancelPayment.setOnClickListener {
            revealShow(
                view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                dialogLayout,
                false,
                alert
            )
            alert.dismiss()
        }
        (dialogLayout.findViewById<View>(R.id.text1) as TextView)?.text =
            resources.getString(R.string.sorry)
        (dialogLayout.findViewById<View>(R.id.text2) as TextView)?.text =
            resources.getString(R.string.teacher_did_not_accept_order)

        alert.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(arg0: DialogInterface) {
                revealShow(
                    view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                    dialogLayout,
                    true,
                    null
                )
            }
        })
        alert.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == 4) {
                revealShow(
                    view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                    dialogLayout,
                    false,
                    alert
                )
                alert.dismiss()
                return@OnKeyListener true
            }
            false
        })

        // Show the AlertDialog
        try {
            alert.show()
        } catch (e: WindowManager.BadTokenException) {
        }

        // Dismiss the dialog automatically after 7 seconds
        val handler = Handler()
        val runnable = Runnable {
            if (alert.isShowing)
                alert.dismiss()
        }
        handler.postDelayed(runnable, 7000L)

        alert.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(p0: DialogInterface?) {
                handler.removeCallbacks(runnable)
            }
        })
        descendingTimerHandler.removeCallbacksAndMessages(null)
        runnableCodeForDescendingTimer = null

    }

    private fun showCancel(cancelReason: String?=null) {
        // Set up the AlertDialog
        val builder = AlertDialog.Builder(
            mainActivity,
            R.style.MyAlertDialogStyle
        )
        // Inflate the layout for the dialog
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_cancel, null)
        builder.setView(dialogLayout)
        val alert = builder.create()

        // Set alert properties
        alert.setCancelable(false)
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // get alert background transparent
        alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val ivCancelPayment = dialogLayout.findViewById<ImageView>(R.id.cancel)
        ivCancelPayment.setOnClickListener {
            revealShow(
                view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                dialogLayout,
                false,
                alert
            )
            alert.dismiss()
        }
        (dialogLayout.findViewById<View>(R.id.text2) as TextView)?.text = cancelReason

        alert.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(arg0: DialogInterface) {
                revealShow(
                    view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                    dialogLayout,
                    true,
                    null
                )
            }
        })
        alert.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == 4) {
                revealShow(
                    view!!.findViewById<CoordinatorLayout>(R.id.mainContainer),
                    dialogLayout,
                    false,
                    alert
                )
                alert.dismiss()
                return@OnKeyListener true
            }
            false
        })

        // Show the AlertDialog
        try {
            alert.show()
        } catch (e: WindowManager.BadTokenException) {
        }

        // Dismiss the dialog automatically after 7 seconds
        val handler = Handler()
        val runnable = Runnable {
            if (alert.isShowing)
                alert.dismiss()
        }
        handler.postDelayed(runnable, 7000L)


        alert.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(p0: DialogInterface?) {
                handler.removeCallbacks(runnable)
            }
        })
        descendingTimerHandler.removeCallbacksAndMessages(null)
        runnableCodeForDescendingTimer = null
    }

    fun callTypeDialog(view: View, text1: String, result: (String) -> Unit) {
        try {
            activity?.let { dissmisLoading(it) }
            val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
            val activity = layoutInflater
            val dialogLayout =
                activity.inflate(R.layout.dialog_call_type, null)
            alertDialogBuilder.setView(dialogLayout)
            val alert = alertDialogBuilder.create()
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE)

            // get alert background transparent
            alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            alert.setCancelable(true)

            (dialogLayout.findViewById<View>(R.id.title1) as TextView)?.text =
                text1

            (dialogLayout.findViewById<Button>(R.id.cancel)).setOnClickListener {
                alert.dismiss()
            }

            (dialogLayout.findViewById<Button>(R.id.videoCall)).setOnClickListener {
                result("videoCall")
                alert.dismiss()
            }

            (dialogLayout.findViewById<Button>(R.id.shareScreen)).visibility = View.GONE

            // The stored token is used without its first 7 characters
            val shareLink = "https://app.example/api/video/authenticate/${myCurrentOrder?.room_sid}?token=${Hawk.get("Token", "")?.substring(7)}"

            (dialogLayout.findViewById<TextView>(R.id.tv_dct_link)).text = shareLink

            (dialogLayout.findViewById<Button>(R.id.btn_dct_copy_link)).setOnClickListener {

                var clipboard =
                    ContextCompat.getSystemService(requireActivity(), ClipboardManager::class.java)
                var clip = ClipData.newPlainText(
                    resources.getString(R.string.share_screen),
                    shareLink
                )

                clipboard!!.setPrimaryClip(clip)
                alert.dismiss()
            }

            alert.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(arg0: DialogInterface) {
                    revealShow(
                        view.findViewById<CoordinatorLayout>(R.id.mainContainer),
                        dialogLayout,
                        true,
                        null
                    )
                }
            })
            alert.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                if (keyCode == 4) {
                    revealShow(
                        view.findViewById<CoordinatorLayout>(R.id.mainContainer),
                        dialogLayout,
                        false,
                        alert
                    )
                    alert.dismiss()
                    return@OnKeyListener true
                }
                false
            })

            alert.show()

            // Dismiss the dialog automatically after 7 seconds
            val handler = Handler()
            val runnable = Runnable {
                if (alert != null) {
                    if (alert.isShowing)
                        alert.dismiss()
                }

            }
            handler.postDelayed(runnable, 7000L)

            alert.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(p0: DialogInterface?) {
                    handler.removeCallbacks(runnable)
                }
            })
        }
        catch (e: Throwable) {
            Log.i("Hessati : ", Gson().toJson(e))
        }
    }

    companion object {
        var mMap: GoogleMap? = null
        var myCurrentOrder: HasOrderResult.Data.Order? = null
        var pickedOfferCanceled = false
        var teacherOfferPicked = false
        var runnableCodeForDescendingTimer: Runnable? = null
        var sheetBehavior: BottomSheetBehavior<View>? = null
        private lateinit var blackCenteredPoint: ImageView
        fun showCenteredPoint() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                blackCenteredPoint.setImageDrawable(
                    App.appContext.resources.getDrawable(
                        R.drawable.black_circle,
                        App.appContext.theme
                    )
                )
            } else {
                blackCenteredPoint.setImageDrawable(
                    App.appContext.resources.getDrawable(
                        R.drawable.black_circle
                    )
                )
            }
        }

        fun hideCenteredPoint() {
            blackCenteredPoint.setImageDrawable(null)
        }
    }

}
