/*
 * Starts a Twilio video call for the current order when the chosen call type is "video". The
 * access token and room id come from MainFragment's shared current order and are passed as extras
 * to VideoActivity. Any other type returns without doing anything.
 */
package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.os.Bundle

import com.twilio.video.quickstart.kotlin.VideoActivity

class CallTypeHandler(
    private val consumer: StartLessonConsumer
) : Function1<String, Unit> {
    override fun invoke(type: String) {
        if (type != "video") return

        val activity = consumer.fragment.mainActivity
        // Twilio Video
        val bundle = Bundle()
        // When there is no current order, the safe calls store null for these extras.
        bundle.putString(
            "twilio_video_access_token ",
            MainFragment.myCurrentOrder?.twilio_video_access_token
        )
        bundle.putString("room_sid ", MainFragment.myCurrentOrder?.room_sid)
        bundle.putString("type_video", "0")
        val gotoTwilio = Intent(activity, VideoActivity::class.java).apply {
            flags = 0
            putExtras(bundle)
        }
        activity.startActivity(gotoTwilio)
    }
}
