/*
 * Handles a failed rating request. It refreshes the fragment's order state through hasOrder and
 * hides the loading indicator. It then disposes the rating subscription through the shared holder
 * and logs the error.
 */
package com.norsaria.hessati.main.homeClient

import android.util.Log

import com.norsaria.hessati.utils.dissmisLoading

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

class RatingErrorConsumer(
    private val listener: RatingClickListener,
    private val ratingDisposable: Ref.ObjectRef<Disposable?>
) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        listener.fragment.hasOrder()
        listener.fragment.mainActivity.dissmisLoading()
        ratingDisposable.element?.dispose()
        Log.e("Throwable", t.toString())
    }
}
