package com.norsaria.twilio.video.quickstart.kotlin

import com.twilio.video.quickstart.kotlin.VideoActivity

/**
 * The screen-sharing lesson screen: the same room, extras and lesson clock as VideoActivity; the
 * shared screen is captured by the device.
 */
class ScreenCapturerActivity : VideoActivity()
