/*
 * Opens a call-type picker anchored on the fragment's button2_new and, when "video" is picked,
 * starts VideoActivity with the current order's video token and room values in the extras.
 */
package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.norsaria.hessati.R
import com.twilio.video.quickstart.kotlin.VideoActivity

class CallTypeClickListener(val mainFragment: MainFragment) : View.OnClickListener{
    override fun onClick(view: View?) {
        // button2_new must be non-null when this listener is clicked, because it is
        // force-unwrapped here.
        mainFragment.callTypeDialog(mainFragment.button2_new!!, mainFragment.resources.getString(R.string.select_call_type)) {


                // Only the "video" choice is handled; any other value closes the picker with no
                // further action.
                if (it == "video") {
                    val bundle = Bundle()
                    bundle.putString("twilio_video_access_token ", MainFragment.myCurrentOrder?.twilio_video_access_token)
                    bundle.putString("room_sid ", MainFragment.myCurrentOrder?.room_sid)
                    bundle.putString("type_video", "0")


                    val intent = Intent(mainFragment.mainActivity, VideoActivity::class.java)
                        .setFlags(0)
                        .putExtras(bundle)
                    mainFragment.mainActivity.startActivity(intent)

                }

        }
    }
}
