/*
 * Shared error callback that writes each failure to the Android log at error level under the tag
 * Throwable.
 */
package com.norsaria.hessati.main.homeClient

import android.util.Log
import io.reactivex.functions.Consumer

object UpdateScreenErrorConsumer : Consumer<Throwable> {
    /**
     * Logs only the error's toString, not its stack trace.
     */
    override fun accept(t: Throwable) {
        Log.e("Throwable",t.toString())
    }
}
