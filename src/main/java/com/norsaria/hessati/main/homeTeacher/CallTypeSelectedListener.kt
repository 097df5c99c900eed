/*
 * Turns the call type picked in the dialog opened by OrderProcessClickListener into an activity
 * launch: "video" starts VideoActivity and any other value starts ScreenCapturerActivity, both
 * from the fragment's homeActivity.
 */
package com.norsaria.hessati.main.homeTeacher

import android.content.Intent
import android.os.Bundle

import com.norsaria.twilio.video.quickstart.kotlin.ScreenCapturerActivity
import com.twilio.video.quickstart.kotlin.VideoActivity

class CallTypeSelectedListener(private val outer: OrderProcessClickListener): (String) -> Unit {
    override fun invoke(type: String) {
        when (type) {
            "video" -> {
                // Both branches build the same extras from the shared HomeFragment.myCurrentOrder;
                // with no current order the token and room values are stored as null.
                val bundle = Bundle()
                bundle.apply {
                    putString("twilio_video_access_token ", HomeFragment.myCurrentOrder?.twilio_video_access_token_s)
                    putString("room_sid ", HomeFragment.myCurrentOrder?.room_sid)
                    putString("type_video", "1")
                }
                // Setting flags to 0 starts the intent with no launch flags.
                outer.fragment.homeActivity.startActivity(Intent(outer.fragment.homeActivity, VideoActivity::class.java).apply { flags = 0 }.putExtras(bundle))
            }
            else -> {
                val bundle = Bundle()
                bundle.apply {
                    putString("twilio_video_access_token ", HomeFragment.myCurrentOrder?.twilio_video_access_token_s)
                    putString("room_sid ", HomeFragment.myCurrentOrder?.room_sid)
                    putString("type_video", "1")
                }
                outer.fragment.homeActivity.startActivity(Intent(outer.fragment.homeActivity, ScreenCapturerActivity::class.java).apply { flags = 0 }.putExtras(bundle))
            }
        }

    }
}
