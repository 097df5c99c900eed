/*
 * Builds and posts local notifications on one shared channel, plays the bundled notification
 * sound, and registers the device's Firebase messaging token with the backend. showNormal and
 * getNormalForeground share one builder recipe: with no PendingIntent the notification has no tap
 * target, and with one it gets a content intent plus a localized action button. Both recreate the
 * channel on Android O and later, but only showNormal posts the notification and plays the sound.
 * Process-wide state lives in the object's fields: the repeating MediaPlayer with its start time,
 * and the subscription of the pending token upload.
 */
package com.norsaria.hessati.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.Date

object NotificationUtil {


    /**
     * Holds the token-upload subscription so its callbacks can dispose it once a response or error
     * arrives; it is overwritten by each registerFcmToken call that reaches the upload.
     */
    private var fcmDisposable: Disposable? = null
    /**
     * Every notification built here uses this channel id, so the channel settings made on Android
     * O and later apply to all of them; once a channel exists, later createNotificationChannel
     * calls with the same id do not change its sound, lights or vibration.
     */
    private const val channelId = "hessati_channel_1"
    private const val channelName = "hessati_channel"
    /**
     * Epoch milliseconds at which the repeating player started; null while no repeating playback
     * runs, and cleared together with mNewOrderMediaPlayer.
     */
    private var mNewOrderStarted: Long? = null

    /**
     * Single player for the repeating sound in play; non-null means a repeat cycle is active,
     * which keeps a second one from starting.
     */
    private var mNewOrderMediaPlayer: MediaPlayer? = null
    /**
     * System default notification sound, resolved once when the object is first loaded.
     */
    val alarmSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    /**
     * Vibration pattern in milliseconds, alternating off and on and starting with a wait: off
     * 1000, on 500, off 1000, on 500, off 1000.
     */
    val vibration =
        longArrayOf(1000, 500, 1000, 500, 1000)


    /**
     * Builds, sounds and posts a notification under the given id, so posting again with the same
     * id replaces the earlier one. isRemovable false makes it ongoing, so the user can't swipe it
     * away, and hint fills the expanded big-text view while content is the collapsed line.
     */
    fun showNormal(
        context: Context,
        id: Int,
        title: String,
        content: String,
        hint: String?,
        isRemovable: Boolean,
        showPendingIntent: PendingIntent?,
        isRepeated: Boolean = false

    ) {


        val notification: Notification

        val notificationBuilder = NotificationCompat.Builder(context)

        // Without a PendingIntent the notification gets no tap target and no action button; the
        // other branch adds both and also sets the vibration pattern on the notification itself.
        notification = if (showPendingIntent == null)
            notificationBuilder
                .setSmallIcon(R.drawable.q1)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.q1
                    )
                )
                .setColor(
                    context.resources.getColor(
                        R.color.colorPrimary
                    )
                )
                .setContentTitle(title)
                .setSound(alarmSound)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(hint))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setChannelId(channelId)
                .setOngoing(!isRemovable)
                .addSound(context, R.raw.notification).build()
        else {

            // Fixed fallback label, kept when reading the language or looking up the string
            // throws; the Throwable is swallowed so the notification is still shown.
            var showText = "عرض"
            try {
                // Language code saved under the Lang key, or an empty string when none is stored.
                val currentLanguage: String = Hawk.get("Lang", "")
                showText = getLocalizedString(context, currentLanguage, R.string.show)
            } catch (t: Throwable) {

            }

            notificationBuilder
                .setSmallIcon(R.drawable.q2)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.q1
                    )
                )
                .setColor(
                    context.resources.getColor(
                        R.color.colorPrimary
                    )
                )
                .setContentTitle(title)
                .setSound(alarmSound)
                .setContentIntent(showPendingIntent)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(hint))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setChannelId(channelId)
                .setOngoing(!isRemovable)
                .setVibrate(vibration)
                .addAction(NotificationCompat.Action(0, showText, showPendingIntent))
                .addSound(context, R.raw.notification).build()
        }



        // Auto-cancel is OR-ed in after build, so tapping dismisses the notification while flags
        // the builder set, such as ongoing, are kept.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // On Android O and later the channel is created before notify, since a notification posted
        // to a channel that does not exist is not shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(channelId, channelName, importance)
            mChannel.enableLights(true)
            mChannel.lightColor = R.color.colorPrimary
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = vibration
            // Gives the channel the default sound with notification-usage attributes; this must
            // happen before createNotificationChannel to be registered with it.
            mNotificationManager.removeOldChannelsAndSetNewest(mChannel)
            mNotificationManager.createNotificationChannel(mChannel)
        }

        // Plays the bundled sound once through a fresh MediaPlayer, on top of the notification's
        // own sound, since isRepeated stays at its default here.
        play(context)
        mNotificationManager.notify(id, notification)
    }

    /**
     * Only sets the channel's sound to alarmSound with notification usage; the receiving manager
     * is not used and no channel is deleted.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun NotificationManager.removeOldChannelsAndSetNewest(notificationChannel: NotificationChannel) {


        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        notificationChannel.setSound(alarmSound, audioAttributes)
    }

    /**
     * Cancels the notification posted with this id; nothing happens if none is showing.
     */
    fun remove(context: Context, id: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
    }

    /**
     * Cancels every notification this app has posted.
     */
    fun removeAll(context: Context) {

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()

    }


    /**
     * Posts a notice with fixed text under the fixed id 1002, so a second call replaces the shown
     * notice instead of stacking another.
     */
    fun showPermissionNotification(
        context: Context,
        showPendingIntent: PendingIntent?
    ) {
        // The bundled raw sound goes to the channel while the builder gets the system default; on
        // Android O and later the channel's sound is the one that plays.
        val alarmSound = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.notification)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.q2)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.q1
                )
            )
            .setContentTitle("تم ايقاف التتبع (gps)")
            .setContentIntent(showPendingIntent)
            .setContentText("يجب تشغيل  التتبع (gps) حتى يتم حساب المسافة")
            .setDefaults(Notification.DEFAULT_ALL)
            .setOngoing(false)
            .setSound(defaultSoundUri)
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setAutoCancel(true)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(context.resources.getColor(R.color.colorPrimary))
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel: NotificationChannel = NotificationChannel(channelId, channelName, importance)
            mChannel.enableLights(true)
            mChannel.lightColor = R.color.colorPrimary

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            mChannel.vibrationPattern = vibration
            mChannel.setSound(alarmSound, null)
            notificationManager.createNotificationChannel(mChannel)
        }


        val mNotification = notificationBuilder.build()
        mNotification.priority = NotificationManager.IMPORTANCE_HIGH
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the
        // notification shade is opened.
        mNotification.flags = Notification.FLAG_INSISTENT

        // Notify Notification Manager
        notificationManager.notify(1002, mNotification)

    }

    /**
     * Builds the same notification as showNormal and returns it without posting it or playing a
     * sound, though it still creates the channel. The no-intent variant uses the accent color and
     * keeps the default sound rather than the bundled one.
     */
    fun getNormalForeground(
        context: Context,
        id: Int,
        title: String,
        content: String,
        hint: String?,
        isRemovable: Boolean,
        showPendingIntent: PendingIntent?
    ): Notification {

        val notification: Notification

        val notificationBuilder = NotificationCompat.Builder(context)

        notification = if (showPendingIntent == null)
            notificationBuilder
                .setSmallIcon(R.drawable.q2)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.q1
                    )
                )
                .setColor(
                    context.resources.getColor(
                        R.color.colorAccent
                    )
                )
                .setContentTitle(title)
                .setSound(alarmSound)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(hint))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setChannelId(channelId)
                .setOngoing(!isRemovable)
                .build()
        else {
            var showText = "عرض"
            try {
                val currentLanguage: String = Hawk.get("Lang", "")
                showText = getLocalizedString(context, currentLanguage, R.string.show)
            } catch (t: Throwable) {

            }
            notificationBuilder
                .setSmallIcon(R.drawable.q2)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.q1
                    )
                )
                .setColor(
                    context.resources.getColor(
                        R.color.colorPrimary
                    )
                )
                .setContentTitle(title)
                .setSound(alarmSound)
                .setContentIntent(showPendingIntent)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(hint))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setChannelId(channelId)
                .setOngoing(!isRemovable)
                .addAction(NotificationCompat.Action(0, showText, showPendingIntent))
                .build()
        }



        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(channelId, channelName, importance)
            mChannel.enableLights(true)
            mChannel.lightColor = R.color.colorPrimary
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = vibration
            mNotificationManager.removeOldChannelsAndSetNewest(mChannel)
            mNotificationManager.createNotificationChannel(mChannel)
        }

        return notification


    }


    /**
     * Checks whether a PendingIntent for this activity with request code id still exists:
     * FLAG_NO_CREATE makes getActivity return null instead of creating one. Matching uses the
     * intent's component and the request code, not its extras.
     */
    fun isNotificationVisible(
        context: Context,
        activity: Class<HomeActivity>,
        id: Int
    ): Boolean {
        val notificationIntent = Intent(context, activity)
        val pendingIntent = PendingIntent.getActivity(
            context,
            id,
            notificationIntent,
            PendingIntent.FLAG_NO_CREATE
        )
        return pendingIntent != null
    }


    /**
     * Fetches the current FCM token asynchronously and stores it under FCM_TOKEN in Hawk. When a
     * user is found and the token is not empty, it uploads the token with the device's ANDROID_ID,
     * the string android and the user id, or an empty string if that is null. A failed token task
     * is only logged.
     */
    fun registerFcmToken(context: Context) {
        var refreshedToken: String? = null
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(object : OnCompleteListener<String?> {
                override fun onComplete(task: Task<String?>) {
                    if (!task.isSuccessful) {
                        Log.d("FCM Token", "Failed")
                        return
                    }

                    // Get new FCM token
                    refreshedToken = task.result

                    // Stored before and apart from the upload, so the token is kept even when no
                    // user is found or the request fails.
                    Hawk.put<String?>("FCM_TOKEN",refreshedToken)

                    refreshedToken.let { token->
                        getUser()?.let {  user->
                            if (!token.isNullOrEmpty())
                                // The request runs on the io scheduler and its results arrive on
                                // the main thread; each callback disposes the held subscription
                                // once it fires.
                                fcmDisposable = ApiService.Factory.create().store_fcm_tokens(
                                    Settings.Secure.getString(
                                        context.contentResolver,
                                        Settings.Secure.ANDROID_ID
                                    ),
                                        token,"android",user.user_id?: ""
                                    )
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .distinctUntilChanged()
                                    .subscribe(Consumer { fcmResponse ->
                                        fcmDisposable?.dispose()
                                        // Writes the same token again after the server accepts it.
                                        Hawk.put<String>("FCM_TOKEN", token)

                                    }, Consumer { throwable ->
                                        fcmDisposable?.dispose()

                                    })
                        }
                    }
                }
            })
    }


    /**
     * With isRepeated false, starts a new one-shot player for the bundled sound on each call. With
     * isRepeated true, starts the shared player only if none is active, and at each completion
     * replays it while at most 30 seconds have passed and DatabaseHelper still returns a static
     * record. Otherwise it stops, releases and clears the player so a later call can start again.
     * Any Throwable is swallowed.
     */
    private fun play(context: Context, isRepeated: Boolean = false) {
        try {
            if (!isRepeated) {
                MediaPlayer.create(context, R.raw.notification)
                    .apply {
                        setAudioStreamType(AudioManager.STREAM_MUSIC)
                        isLooping = false
                        start()
                    }
            } else {

                if (mNewOrderMediaPlayer == null) {
                    mNewOrderMediaPlayer = MediaPlayer.create(context, R.raw.notification)
                    mNewOrderMediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    mNewOrderMediaPlayer?.isLooping = false
                    mNewOrderMediaPlayer?.start()
                    mNewOrderStarted = Date().time

                    // Replays for up to 30 seconds while the static record exists
                    mNewOrderMediaPlayer?.setOnCompletionListener {
                        // Example: a completion 31000 ms after the start fails the 30000 ms check
                        // and ends the cycle even while the record exists; a missing start time
                        // counts as 0, which also ends it.
                        if (Date().time - (mNewOrderStarted ?: 0) <= 1000 * 30)
                            if (DatabaseHelper.getHelper(context).getStatic() != null) {
                                // Rewinds and restarts the same player, which fires this listener
                                // again at its next completion.
                                it.seekTo(0)
                                it.start()
                                Log.i(
                                    "Hessati : ",
                                    Gson().toJson(
                                        DatabaseHelper.getHelper(context).getStatic()
                                    )
                                )
                            } else {

                                mNewOrderMediaPlayer?.stop()
                                mNewOrderMediaPlayer?.release()
                                mNewOrderMediaPlayer = null
                                mNewOrderStarted = null
                            }
                        else {
                            mNewOrderMediaPlayer?.stop()
                            mNewOrderMediaPlayer?.release()
                            mNewOrderMediaPlayer = null
                            mNewOrderStarted = null

                        }
                    }

                }
            }
        } catch (t: Throwable) {

        }

    }


    /**
     * Replaces any sound set earlier in the chain with the raw resource named notification in this
     * app's package, addressed by an android.resource URI, and returns the builder for chaining.
     */
    fun NotificationCompat.Builder.addSound(context: Context, soundId: Int): NotificationCompat.Builder {
        setSound(Uri.parse("android.resource://" + context.packageName + "/" + "raw" + "/" + "notification"))
        return this
    }
   
}
