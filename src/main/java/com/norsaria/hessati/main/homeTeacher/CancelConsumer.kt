/*
 * Receives a cancellation message and handles it on the UI thread through CancelRunnable.
 */
package com.norsaria.hessati.main.homeTeacher

import io.reactivex.functions.Consumer

class CancelConsumer(val fragment: HomeFragment) : Consumer<String> {
    override fun accept(s: String) {
        fragment.activity!!.runOnUiThread(CancelRunnable(this, s))

    }

}
