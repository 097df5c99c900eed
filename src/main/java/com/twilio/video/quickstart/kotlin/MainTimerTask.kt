/*
 * Each run queues a MainTimerTextUpdate on the activity's UI thread, then reposts itself after
 * 1000 ms, so it repeats every second.
 */
package com.twilio.video.quickstart.kotlin

import android.os.Handler
import kotlin.jvm.internal.Ref

internal class MainTimerTask(
    internal val activity: VideoActivity,
    private val date: Ref.ObjectRef<*>,
    private val timerHandler: Handler
) : Runnable {
    override fun run() {
        activity.runOnUiThread(MainTimerTextUpdate(this))
        timerHandler.postDelayed(this, 1000)
    }
}
