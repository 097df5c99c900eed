/*
 * Receives FCM data messages and routes each one by its notify_type field. Plain types only post a
 * system notification that opens the splash screen. Order-related types also parse additional_data
 * as an order and broadcast it to EventsBroadcastReceiver under an action string, so open screens
 * can react. Chat messages get one reused notification that opens the chat screen. The
 * teacher-upgrade type clears the stored session and kills the process. The order handlers each
 * build their own PendingIntent, show the notification and then broadcast, and a few cancellation
 * types also clear map state on the main thread.
 */
package com.norsaria.hessati.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import co.omarhaj.ui.chat.ChatActivity

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.norsaria.hessati.App
import com.norsaria.hessati.EventsBroadcastReceiver
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.NewMessage
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.homeClient.MainActivity
import com.norsaria.hessati.main.homeClient.MainFragment
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.main.homeTeacher.HomeFragment
import com.norsaria.hessati.splash.SplashActivity
import com.norsaria.hessati.utils.ActivityUtil
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.NotificationUtil
import com.norsaria.hessati.utils.getLocalizedString
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.saveUser
import com.orhanobut.hawk.Hawk

import java.util.Random
import kotlin.system.exitProcess

class FirebaseMessaging : FirebaseMessagingService() {

    /**
     * Called when FCM issues a new token; registration is left to NotificationUtil, which is
     * passed the service context rather than the token string.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        NotificationUtil.registerFcmToken(this)
    }

    /**
     * Swaps in the context returned by LocaleManager before the service starts, so resources
     * looked up from this service go through that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
    /**
     * Runs once per incoming data message. Branches are checked in this order: the
     * NotificationConst type, the teacher upgrade, the informational list, and only then is
     * additional_data parsed. Any exception thrown anywhere inside is caught and dropped, so a
     * payload that fails to process gives no notification rather than a crash.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            Log.i("Hessati : ", Gson().toJson(remoteMessage.data))


            // Default tap target for the plain-notification branches: SplashActivity with ShowNew
            // set.
            val intent = Intent(this, SplashActivity::class.java)
            intent.putExtra("ShowNew", true)
            intent.flags = 0
            // The request code is the current time truncated to Int, so each message normally gets
            // its own PendingIntent; FLAG_CANCEL_CURRENT replaces an earlier one that happens to
            // share the code.
            val pendingIntent = PendingIntent.getActivity(
                this, System.currentTimeMillis().toInt(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )

            // Kotlin's equals on a nullable String returns false when notify_type is absent, so a
            // message with no type falls through to the later checks.
            if (remoteMessage.data["notify_type"].equals(NotificationConst.notificationType)) {

                NotificationUtil.showNormal(
                    this,
                    Random(10).nextInt() + 1,
                    remoteMessage.data["title"].toString(),
                    remoteMessage.data["body"].toString(),
                    null,
                    true,
                    pendingIntent
                )

            }
            else if ( remoteMessage.data["notify_type"] == "YOU_CAN_NOW_LOGIN_AS_A_TEACHER" ) {

                // upgrade ends the process, so nothing after it matters for this type.
                upgrade(remoteMessage)

            }
            else {

                // Informational types only show a notification
                if(remoteMessage.data["notify_type"] == "BY_APPLICATION" || remoteMessage.data["notify_type"]=="USER_PAID_THEIR_DEBT"|| remoteMessage.data["notify_type"]=="STUDENT_PAID"|| remoteMessage.data["notify_type"]=="PAYMENT_TO_USER"|| remoteMessage.data["notify_type"]=="UPGRADE_REQUEST_HAS_BEEN_SENT" || remoteMessage.data["notify_type"]=="ORDER_CREATED" || remoteMessage.data["notify_type"]=="STUDENT_WAS_FINED"
                    || remoteMessage.data["notify_type"]=="TEACHER_WAS_FINED" || remoteMessage.data["notify_type"]=="STUDENT_WAS_COMPENSATED"
                    || remoteMessage.data["notify_type"]=="TEACHER_WAS_COMPENSATED" || remoteMessage.data["notify_type"]=="USER_RATED"
                    || remoteMessage.data["notify_type"]=="NEW_RATING" || remoteMessage.data["notify_type"]== "TEACHER_RECEIVED" || remoteMessage.data["notify_type"]=="ORDER_CREATED"
                    || remoteMessage.data["notify_type"]=="YOU_PAID" ) {
                    // These types get the same plain notification as above and send no broadcast.
                    NotificationUtil.showNormal(
                        this,
                        Random(10).nextInt() + 1,
                        remoteMessage.data["title"].toString(),
                        remoteMessage.data["body"].toString(),
                        null,
                        true,
                        pendingIntent
                    )

                }

                else{


                    // A parse failure yields null instead of aborting, and Gson also returns null
                    // when additional_data is missing; every handler below accepts a null order.
                    var order = try {
                        Gson().fromJson<HasOrderResult.Data.Order>(
                            remoteMessage.data?.get("additional_data"),
                            HasOrderResult.Data.Order::class.java
                        )
                    }catch (e:Throwable)
                    {
                        null
                    }


                    // Each branch returns right after its handler; only the else branch reaches
                    // the end of the when, with nothing further to do.
                    when(remoteMessage.data?.get("notify_type")){
                        "LESSON_ENDED" -> {
                            // The end-of-lesson handler opens a bill screen chosen by the stored
                            // user type.
                            provider_end_order(order, remoteMessage, this)
                            return }
                        "TEACHER_IS_ON_HIS_WAY" -> {
                            // Uses the default broadcast action update_screen.
                            updateScreen(order, remoteMessage, this)
                            return }
                        "OFFER_CANCELED" -> {
                            updateScreen(order, remoteMessage, this)
                            return }
                        "YOUR_OFFER_WAS_SELECTED" -> {
                            // Broadcasts under the action offer_accept.
                            offerAccepted(order, remoteMessage, this)
                            return }
                        "NEW_CHAT_MESSAGE" -> {

                            // Chat messages parse additional_data as NewMessage rather than an
                            // order, and use the application context for the tap intent; a parse
                            // exception here goes to the outer catch and no chat notification
                            // appears.
                            newMessage(Gson().fromJson(
                                remoteMessage.data["additional_data"],
                                NewMessage::class.java
                            ), remoteMessage, App.appContext)


                            return }
                        "SCHEDULED_ORDER" -> {
                            // SCHEDULED_ORDER, NEW_OFFER and LESSON_STARTED all share this handler
                            // and its provider_start_order action.
                            provider_start_order(order, remoteMessage, this)
                            return }
                        "NEW_OFFER" -> {
                            provider_start_order(order, remoteMessage, this)
                            return }
                        "TEACHER_HAS_ARRIVED" -> {
                            updateScreen(order, remoteMessage, this)
                            return }
                        "LESSON_STARTED" -> {
                            provider_start_order(order, remoteMessage, this)
                            return }
                        "SERVICE_PROVIDER_CANCELED_THE_ORDER" -> {
                            // Both cancellation-by-party types use the complaint handler, which
                            // broadcasts the body text instead of the order.
                            complaint_has_arisen(order, remoteMessage, this)
                            return }
                        "ORDER_WAS_CANCELED" -> {
                            updateScreen(order, remoteMessage, this)
                            // FCM delivers messages off the main thread, so the dialog and
                            // HomeFragment's static marker and timer state are only touched inside
                            // this posted block.
                            Handler(Looper.getMainLooper()).post {
                                run {
                                    // The dialog needs both a parsed order id and a displayed
                                    // activity; the marker and timer cleanup runs either way.
                                    if(order?.order_id != null && App.hasDisplayedActivity()) ActivityUtil.showOrderCanceledDialog(order?.order_id.toString())
                                    HomeFragment.Companion.clearAllMarkers()
                                    HomeFragment.Companion.stopDescendingTimer()
                                    HomeFragment.Companion.runnableCodeForDescendingTimer = null
                                }
                            }
                            return }
                        "CUSTOMER_CANCELED_THE_ORDER" -> {
                            complaint_has_arisen(order, remoteMessage, this)
                            return }
                        "ORDER_WAS_CANCELED_DUE_TO_INACTIVITY" -> {
                            // Passes the type itself as the broadcast action instead of
                            // update_screen, so receivers can tell this cancellation apart.
                            updateScreen(order, remoteMessage, this, "ORDER_WAS_CANCELED_DUE_TO_INACTIVITY")
                            Handler(Looper.getMainLooper()).post {
                                run { HomeFragment.Companion.clearAllMarkers() }
                            }
                            return }
                        "YOUR_OFFER_WAS_NOT_SELECTED" -> {
                            // Same pattern: the type becomes the action, then the map markers are
                            // cleared on the main thread.
                            updateScreen(order, remoteMessage, this, "YOUR_OFFER_WAS_NOT_SELECTED")
                            Handler(Looper.getMainLooper()).post { run { HomeFragment.Companion.clearAllMarkers() } }
                            return }
                        else -> {
                            // Unknown types still get a notification and an update_screen
                            // broadcast.
                            updateScreen(order, remoteMessage, this)
                        }
                    }
                }

            }
        } catch (t: Throwable) {
        }
    }

    /**
     * Chat notifications always use id 1212: the current one is removed first and the new one is
     * posted under the same id, so each new chat message replaces the previous chat notification.
     * Tapping opens ChatActivity with the room id and order id.
     */
    private fun newMessage(newMessage: NewMessage?, remoteMessage: RemoteMessage?, context: Context?) {
        NotificationUtil.remove(this@FirebaseMessaging, 1212)
        val intent = Intent(context, ChatActivity::class.java)
        intent.putExtra("ShowNew", true)
        intent.flags = 0
        intent.putExtra(
            "thread-entity-id",
            newMessage?.room_id
        )
        // toString() on a nullable value gives the text null when NewMessage is missing, rather
        // than leaving the extra out.
        intent.putExtra("order-id", newMessage?.order_id.toString())
        val pendingIntent = PendingIntent.getActivity(
            context, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        // A missing body becomes the literal text null through toString().
        var message = remoteMessage?.data?.get("body").toString()
        // A voice-message placeholder body is replaced by the localized voice_message string in
        // the language stored under the Hawk key Lang.
        if(message == "voice-message"){
            val lang: String? = Hawk.get("Lang", "")
            if(lang != null){
                message = getLocalizedString(context , lang , R.string.voice_message)
            }
        }

        NotificationUtil.showNormal(
            this,
            1212,
            remoteMessage?.data?.get("title").toString(),
            message,
            null,
            true,
            pendingIntent
        )
    }

    /**
     * Shows the notification, then broadcasts offer_accept with the order as JSON; Gson turns a
     * null order into the text null.
     */
    private fun offerAccepted(order: HasOrderResult.Data.Order?, remoteMessage: RemoteMessage?, context: Context?) {

        val intent = Intent(context, SplashActivity::class.java)
        intent.putExtra("ShowNew", true)
        intent.flags = 0
        val pendingIntent = PendingIntent.getActivity(
            context, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        NotificationUtil.showNormal(
            this,
            Random(10).nextInt() + 1,
            remoteMessage?.data?.get("title").toString(),
            remoteMessage?.data?.get("body").toString(),
            null,
            true,
            pendingIntent
        )
        // The broadcast uses applicationContext, not the context parameter.
        applicationContext?.let {
            Intent(it, EventsBroadcastReceiver::class.java).apply {
                action = "offer_accept"
                putExtra("data", Gson().toJson(order))
            }.also { intent ->
                it.sendBroadcast(intent)
            }
        }
    }

    /**
     * Shared by most order events. event defaults to update_screen and becomes the broadcast
     * action, so callers can choose a more specific action.
     */
    private fun updateScreen(order: HasOrderResult.Data.Order?, remoteMessage: RemoteMessage?, context: Context?, event: String = "update_screen") {

        val intent = Intent(context, SplashActivity::class.java)
        intent.putExtra("ShowNew", true)
        intent.flags = 0
        val pendingIntent = PendingIntent.getActivity(
            context, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        NotificationUtil.showNormal(
            this,
            Random(10).nextInt() + 1,
            remoteMessage?.data?.get("title").toString(),
            remoteMessage?.data?.get("body").toString(),
            null,
            true,
            pendingIntent
        )
        applicationContext?.let {
            Intent(it, EventsBroadcastReceiver::class.java).apply {
                action = event
                putExtra("data", Gson().toJson(order))
            }.also { intent ->
                it.sendBroadcast(intent)
            }
        }
    }

    /**
     * Same notification-then-broadcast pattern, under the action provider_start_order.
     */
    private fun provider_start_order(order: HasOrderResult.Data.Order?, remoteMessage: RemoteMessage?, context: Context?) {
        val intent = Intent(context, SplashActivity::class.java)
        intent.putExtra("ShowNew", true)
        intent.flags = 0
        val pendingIntent = PendingIntent.getActivity(
            context, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        NotificationUtil.showNormal(
            this,
            Random(10).nextInt() + 1,
            remoteMessage?.data?.get("title").toString(),
            remoteMessage?.data?.get("body").toString(),
            null,
            true,
            pendingIntent
        )
        applicationContext?.let {
            Intent(it, EventsBroadcastReceiver::class.java).apply {
                action = "provider_start_order"
                putExtra("data", Gson().toJson(order))
            }.also { intent ->
                it.sendBroadcast(intent)
            }
        }
    }
    /**
     * The tap target depends on the stored user, and customers also get their map recentered after
     * the broadcast.
     */
    private fun provider_end_order(order: HasOrderResult.Data.Order?, remoteMessage: RemoteMessage?, context: Context?) {
        val user = com.norsaria.hessati.utils.getUser()
        // Compares type to customer ignoring case; any other type, or no stored user, opens
        // HomeActivity.
        val intent =
            if (user != null && user.type != null && user.type.equals(
                "customer",
                true)
        ) {
            Intent(
                context,
                MainActivity::class.java
            )
        } else {
            Intent(
                context,
                HomeActivity::class.java
            )
        }
        // SHOWBILL carries the order id from a second parse of additional_data, not from the order
        // argument.
        intent.putExtra("SHOWBILL", Gson().fromJson<HasOrderResult.Data.Order>(remoteMessage?.data?.get("additional_data"), HasOrderResult.Data.Order::class.java).order_id)
        intent.flags = 0
        val pendingIntent = PendingIntent.getActivity(
            context, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        NotificationUtil.showNormal(
            this,
            Random(10).nextInt() + 1,
            remoteMessage?.data?.get("title").toString(),
            remoteMessage?.data?.get("body").toString(),
            null,
            true,
            pendingIntent
        )
        applicationContext?.let {
            Intent(it, EventsBroadcastReceiver::class.java).apply {
                // Receivers have to match this action string exactly as it is spelled here.
                action = "serivce_finished"
                putExtra("data", Gson().toJson(order))
            }.also { intent ->
                it.sendBroadcast(intent)
            }
        }
        // The user is read again after the broadcast; only a customer gets
        // MainFragment.showCenteredPoint.
        val currentUser = com.norsaria.hessati.utils.getUser()
        if (currentUser != null && currentUser.type != null && currentUser.type.equals(
                "customer",
                true)
        ) {
            MainFragment.showCenteredPoint()
        }
    }

    /**
     * Posts a notification whose tap opens SplashActivity without ShowNew, then signs the user out
     * locally and ends the process.
     */
    private fun upgrade(remoteMessage: RemoteMessage?) {

        val context: Context = this

        val intent = Intent(context, SplashActivity::class.java)
        intent.flags = 0
        val pendingIntent = PendingIntent.getActivity(
            context, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        NotificationUtil.showNormal(
            this,
            Random(10).nextInt() + 1,
            remoteMessage?.data?.get("title").toString(),
            remoteMessage?.data?.get("body").toString(),
            null,
            true,
            pendingIntent
        )

        // Log out locally and restart so the user signs in with the new role
        Hawk.put("Token", null)

        // Deletes the user state kept in the database, then clears the saved user; the token was
        // already cleared in Hawk just above.
        val databaseHelper =
            DatabaseHelper.getHelper(context)
        databaseHelper.deleteUserState()

        saveUser(null)

        // exitProcess(1) stops the whole app process at once, so no code after it runs and open
        // screens go away with it.
        if (applicationContext != null) {
            exitProcess(1)
        }
    }

    /**
     * The notification id is the order id, so an order's earlier notification is removed and
     * replaced; show falls back to id 1 when the order id is missing. The broadcast carries the
     * message body, not the order JSON.
     */
    private fun complaint_has_arisen(order: HasOrderResult.Data.Order?, remoteMessage: RemoteMessage?, context: Context?) {
        NotificationUtil.remove(this@FirebaseMessaging, order?.order_id?.toInt() ?: (Random(10).nextInt() + 1))
        val intent = Intent(context, SplashActivity::class.java)
        intent.putExtra("ShowNew", true)
        intent.flags = 0
        val pendingIntent = PendingIntent.getActivity(
            context, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        val body = remoteMessage?.data?.get("body").toString()

        NotificationUtil.showNormal(
            this,
            order?.order_id?.toInt() ?: 1,
            remoteMessage?.data?.get("title").toString(),
            body,
            null,
            true,
            pendingIntent
        )


        applicationContext?.let {
            Intent(it, EventsBroadcastReceiver::class.java).apply {
                action = "complaint_has_arisen"
                putExtra("data", body)
            }.also { intent ->
                it.sendBroadcast(intent)
            }
        }
    }

    /**
     * Holds only a string order id; the handlers above parse HasOrderResult.Data.Order instead.
     */
    class Order(val order_id: String)

}
