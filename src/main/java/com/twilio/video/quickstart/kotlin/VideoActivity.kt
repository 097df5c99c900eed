/*
 * Reads the room, token and role from the intent and closes at once without a room or a token. It
 * then picks the start date and the timer Runnable for the role. onStart writes the elapsed time
 * and posts the task on a main-thread Handler, and onStop clears that Handler, so the clock only
 * ticks while the screen is visible. startDate is a Ref holder handed to the task, so both read
 * the same start.
 */
package com.twilio.video.quickstart.kotlin

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.main.homeClient.MainFragment
import com.norsaria.hessati.main.homeTeacher.HomeFragment
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.arabicToDecimal
import com.norsaria.hessati.utils.showToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The video lesson screen of an order's room. The callers pass the room ("room_sid "), the user's
 * access token to it ("twilio_video_access_token ", both keys end in a space) and type_video: "0"
 * for the student, whose lesson clock runs on `time` (MainTimerTask), "1" for the teacher, whose
 * clock runs on `timeHome` (HomeTimerTask). The clock counts from the lesson's start when the
 * home's current order is this room, else from opening the screen; leaving the screen stops it.
 * Camera and video stream belong to the device.
 */
open class VideoActivity : AppCompatActivity() {

    var accessToken: String? = null
    var roomSid: String? = null
    var typeVideo: String? = null

    private val timerHandler = Handler(Looper.getMainLooper())
    private val startDate = Ref.ObjectRef<Date>()
    private var timerTask: Runnable? = null

    override fun attachBaseContext(newBase: Context) {
        // Every resource lookup on this screen goes through the context returned by
        // LocaleManager.setLocale.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        accessToken = intent.getStringExtra("twilio_video_access_token ")
        roomSid = intent.getStringExtra("room_sid ")
        typeVideo = intent.getStringExtra("type_video")

        // Without a room and a token there is nothing to join.
        if (roomSid.isNullOrEmpty() || accessToken.isNullOrEmpty()) {
            showToast(this, resources.getString(R.string.someError))
            finish()
            return
        }
        findViewById<TextView>(R.id.room).text = roomSid
        findViewById<Button>(R.id.disconnect).setOnClickListener { finish() }

        val order: HasOrderResult.Data.Order? =
            if (typeVideo == "1") HomeFragment.myCurrentOrder else MainFragment.myCurrentOrder
        // A start time is only taken from an order for this same room. A missing or unparsable
        // timestamp falls back to now. The pattern is parsed in the device's default time zone.
        startDate.element = order?.takeIf { it.room_sid == roomSid }?.start_lesson_timestamp?.let {
            try {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(it)
            } catch (e: Exception) {
                null
            }
        } ?: Date()

        // Each role keeps only its own clock view and gets its own task.
        if (typeVideo == "1") {
            findViewById<TextView>(R.id.time).visibility = View.GONE
            timerTask = HomeTimerTask(this, startDate, timerHandler)
        } else {
            findViewById<TextView>(R.id.timeHome).visibility = View.GONE
            timerTask = MainTimerTask(this, startDate, timerHandler)
        }
    }

    override fun onStart() {
        super.onStart()
        val task = timerTask ?: return
        // The shown time is set from the start date each time the screen comes back, then the
        // task adds one second per tick.
        var seconds = (Date().time - startDate.element.time) / 1000
        // A start that lies in the future, from clock skew, shows 00:00:00 and not a negative
        // time.
        if (seconds < 0) seconds = 0
        // 3725 seconds become 01:02:05. Locale.ENGLISH makes format emit ASCII digits before
        // arabicToDecimal gets the text.
        val clock = arabicToDecimal(
            String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        )
        findViewById<TextView>(if (typeVideo == "1") R.id.timeHome else R.id.time).text = clock
        // Clearing first means coming back from onStop never leaves two ticks queued.
        timerHandler.removeCallbacksAndMessages(null)
        timerHandler.postDelayed(task, 1000)
    }

    override fun onResume() {
        super.onResume()
        App.currentDisplayedActivity = this
    }

    override fun onStop() {
        // Pending ticks are dropped, so nothing updates the clock while the screen is stopped.
        // onStart then recomputes it from startDate.
        timerHandler.removeCallbacksAndMessages(null)
        super.onStop()
    }
}
