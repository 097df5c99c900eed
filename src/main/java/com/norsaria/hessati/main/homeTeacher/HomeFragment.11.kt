package com.norsaria.hessati.main.homeTeacher

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import co.chatsdk.message.audio.AudioMessageModule
import co.omarhaj.core.dao.Thread
import co.omarhaj.core.interfaces.ThreadType
import co.omarhaj.core.session.ChatSDK
import co.omarhaj.core.session.Configuration
import co.omarhaj.core.types.AccountDetails
import co.omarhaj.core.utils.DisposableList
import co.omarhaj.firebase.FirebaseNetworkAdapter
import co.omarhaj.firebase.file_storage.FirebaseFileStorageModule
import co.omarhaj.profile.pictures.ProfilePicturesModule
import co.omarhaj.ui.manager.BaseInterfaceAdapter
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.makeramen.roundedimageview.RoundedImageView
import com.mcxiaoke.koi.ext.onClick
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.utils.loadImage
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

/**
 * A simple [Fragment] subclass.
 */
class HomeFragment : Fragment() {

    private var orderHasBeenCancelledByAdminDisposable: Disposable? = null


    private var getBillDisposable: Disposable? = null

    private var ratingsDisposable: Disposable? = null


    private var rooms: List<Thread>? = null

    private var updateDisposable: Disposable? = null

    private var ComplaintHasArisenDisposable: Disposable? = null

    private var userDisposable: Disposable? = null

    private var authenticating: Boolean = false

    private var updateScreenDisposable: Disposable? = null

    private var event_order_was_canceled_disposable: Disposable? = null

    private var cancelDisposable: Disposable? = null
    private var customerPaidDisposable: Disposable? = null

    private var changeLocationDisposable: Disposable? = null
    private var createDisposable: Disposable? = null

    internal var statusDisposable: Disposable? = null
    private var SerivceFinishedDisposable: Disposable? = null

    private var provider_start_orderDisposable: Disposable? = null

    private var mMapView: MapView? = null

    internal var user: UpdateAccountResult.Data.User? = null


    lateinit private var disposableList: DisposableList

    private lateinit var activity: HomeActivity

    companion object {

        internal var mMap: GoogleMap? = null
        internal val descendingTimerHandler = Handler()
        var runnableCodeForDescendingTimer: Runnable? = null
        var myCurrentOrder: HasOrderResult.Data.Order? = null

        public fun clearAllMarkers() {
            if (mMap!=null)
                mMap!!.clear()
        }


        public fun stopDescendingTimer() {
            descendingTimerHandler.removeCallbacksAndMessages(null)
        }
    }





    override fun onDestroy() {
        if (statusDisposable != null)
            statusDisposable!!.dispose()

        if (createDisposable != null)
            createDisposable!!.dispose()
        if (updateDisposable != null)
            updateDisposable!!.dispose()
        if (cancelDisposable != null)
            cancelDisposable!!.dispose()

        if (SerivceFinishedDisposable!=null)
            SerivceFinishedDisposable!!.dispose()

        if (orderHasBeenCancelledByAdminDisposable!=null)
            orderHasBeenCancelledByAdminDisposable!!.dispose()

        if (changeLocationDisposable!=null)
            changeLocationDisposable!!.dispose()

        if (ComplaintHasArisenDisposable!=null)
            ComplaintHasArisenDisposable!!.dispose()


        if (updateScreenDisposable!=null)
            updateScreenDisposable!!.dispose()


        if (getBillDisposable!=null)
            getBillDisposable!!.dispose()

        if (ratingsDisposable!=null)
            ratingsDisposable!!.dispose()
        if (customerPaidDisposable!=null)
            customerPaidDisposable!!.dispose()


        if (userDisposable!=null)
            userDisposable!!.dispose()


        if (provider_start_orderDisposable!=null)
            provider_start_orderDisposable!!.dispose()

        if (event_order_was_canceled_disposable!=null)
            event_order_was_canceled_disposable!!.dispose()


        if (mMapView!=null)
            mMapView!!.onDestroy()

        descendingTimerHandler.removeCallbacksAndMessages(null)

        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (mMapView!=null)
            mMapView!!.onLowMemory()

    }






    private fun authWithFirebase() {
        try {


            val config = Configuration.Builder()
                    .firebaseRootPath("app")
                    .publicRoomCreationEnabled(true)
                    .pushNotificationSound("default")
                    .pushNotificationsForPublicChatRoomsEnabled(false)
                    .publicChatRoomLifetimeMinutes(TimeUnit.HOURS.toMinutes(24))
                    .build()

            ChatSDK.initialize(context, config, FirebaseNetworkAdapter::class.java, BaseInterfaceAdapter::class.java)

            FirebaseFileStorageModule.activate()
            ProfilePicturesModule.activate()
            AudioMessageModule.activate()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Already authenticated in this session: just sync the name and load the rooms
        if (ChatSDK.auth().isAuthenticatedThisSession) {
        ChatSDK.core().currentUserModel().name = user?.name
            getPublicRooms()
        } else if (ChatSDK.auth().isAuthenticated) {
            disposableList.add(ChatSDK.auth().authenticate()
                    .subscribe(Action {
                        ChatSDK.core().currentUserModel().name = user?.name
                        getPublicRooms()
                    }, Consumer<Throwable> {
                        startAuth()
                    }))
        } else {
            startAuth()
        }
    }

    private fun startAuth() {
        val details = AccountDetails.username(user?.user_id +"@chat.example", "CHAT_ACCOUNT_PASSWORD_PLACEHOLDER")
        details.setMetaValue("name",user?.name)
        authenticateWithDetails(details)

    }


    private fun authenticateWithDetails(accountDetails: AccountDetails?) {
        if (authenticating) {
            return
        }
        authenticating = true

        disposableList.add(ChatSDK.auth().authenticate(accountDetails)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    authenticating = false
                }
                .subscribe(Action {


                    ChatSDK.core().currentUserModel().name = user?.name
                    getPublicRooms()
                }, Consumer<Throwable> {

                    try {
                        // Unknown user: retry as a registration
                        if ((it as FirebaseAuthInvalidUserException).errorCode == "ERROR_USER_NOT_FOUND") {
                            accountDetails?.type = AccountDetails.Type.Register
                            authenticating = false
                            authenticateWithDetails(accountDetails)
                        }
                    }
                    catch (e: java.lang.ClassCastException){
                        Log.e("ClassCastException","in authenticateWithDetails method in MainFragment ")
                    }
                    ChatSDK.logError(it)
                }))
    }

    private fun getPublicRooms() {
        rooms = ChatSDK.thread().getThreads(ThreadType.Public)
    }


    private fun openMyRoom() {

        if (rooms != null) {
            for (thread in rooms!!) {
                if (thread.getName()==myCurrentOrder?.order_id) {
                    Hawk.put("RoomId", thread.entityID)
                    Hawk.put("OrderId", myCurrentOrder?.order_id)
                    ChatSDK.ui().startChatActivityForID(ChatSDK.shared().context(), thread.getEntityID())
                    return
                }
            }
        }
        showToast(activity,activity.resources.getString(R.string.you_can_not_start_message))

    }

private fun showCancelDialog(title: String) {
    val dialogBuilder = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
    val dialogView = layoutInflater.inflate(R.layout.dialog_cancel, null)

    dialogBuilder.setView(dialogView)
    val alertDialog = dialogBuilder.create()
    alertDialog.setCancelable(false)
    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    if (alertDialog.window != null) {
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    dialogView.findViewById<ImageView>(R.id.cancel).setOnClickListener {
        revealShow(requireView().findViewById(R.id.mainContainer), dialogView, false, alertDialog)
        alertDialog.dismiss()
    }

    dialogView.findViewById<TextView>(R.id.text1).text=resources.getString(R.string.sorry)
    dialogView.findViewById<TextView>(R.id.text2).text=title

    alertDialog.setOnShowListener {
        revealShow(requireView().findViewById(R.id.mainContainer), dialogView, true, null)
    }

    alertDialog.setOnKeyListener { _, keyCode, _ ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            revealShow(requireView().findViewById(R.id.mainContainer), dialogView, false, alertDialog)
            alertDialog.dismiss()
            true
        }
        else false
    }
    try {
        alertDialog.show()
    } catch (e: WindowManager. BadTokenException){

    }
    // Close the dialog on its own after 7 seconds
    val handler = Handler()
    val runnable = Runnable {
        alertDialog.dismiss()
    }
    handler.postDelayed(runnable, 7000)
    alertDialog.setOnDismissListener {
        handler.removeCallbacks(runnable)
    }

}


      internal fun addStudentMarker(currentOrder: HasOrderResult.Data.Order?) {
        val markerLat =LatLng(currentOrder?.latitude?.toDouble()!!,currentOrder!!.longitude?.toDouble()!!)
          val image=currentOrder.customer?.image
          val userId=currentOrder.customer?.user_id
          val name= currentOrder.customer?.name
        try {

            activity.runOnUiThread(Runnable {


                    val m: Marker
                    val markerOptions = MarkerOptions()
                    this.activity.layoutInflater.inflate(R.layout.marker_student_layout, null)
                    markerOptions.position(markerLat).title("User")

                    m = mMap!!.addMarker(markerOptions)
                m.tag=UserMarker


                ImageHelper.getImage(image!!,null,true).into(
                        object : SimpleTarget<Bitmap>(150,150) {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                m.setIcon(BitmapDescriptorFactory.fromBitmap(MarkerHelper.createUserMarker(context!!, resource)))
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                super.onLoadFailed(errorDrawable)
                                m.setIcon(BitmapDescriptorFactory.fromBitmap(MarkerHelper.createUserMarker(context!!, BitmapFactory.decodeResource(context!!.resources, R.drawable.placeholder))))
                            }                                       })

            })
        }
        catch (e: java.lang.Exception){
            Log.e("addStudentMarker","exception")
        }

    }

    private fun initUserDataInDrawer(){
        if (user != null){
            requireView().findViewById<RoundedImageView>(R.id.user_image2).loadImage(user?.image)
            requireView().findViewById<RatingBar>(R.id.rating_bar3).rating =if (user != null && user?.rating != null) user?.rating?.toFloat()!! else 0f
            requireView().findViewById<TextView>(R.id.number_text2).text = user?.phone
            requireView().findViewById<TextView>(R.id.user_name3).text = user?.name
            requireView().findViewById<SwitchCompat>(R.id.online2).isChecked = user?.online.equals("1")
            // The online state is changed through the click handler below
            requireView().findViewById<SwitchCompat>(R.id.online2).setOnCheckedChangeListener { _, _ -> }
            requireView().findViewById<SwitchCompat>(R.id.online2).onClick { disposableList.add(RetrofitBuilder().go(online(if (user?.online.equals("1")) "0" else "1"), OnlineResponseOnNext, OnlineResponseOnError())) }
        }
    }

}
