package com.norsaria.hessati.main.homeTeacher

import android.app.Activity
import android.util.Log
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.noInternet
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

/**
 * Error consumer for the create offer request in HomeFragment.
 *
 * @param fragment The HomeFragment used for Android context
 * @param disposable Reference to the disposable for cleanup
 */
class CreateOfferErrorConsumer(
    private val fragment: HomeFragment,
    private val disposable: Ref.ObjectRef<Disposable>
) : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        // hasOrder is called right away and again from the no-internet dialog's positive button.
        fragment.hasOrder()
        disposable.element?.dispose()
        (fragment.activity as Activity).dissmisLoading()
        (fragment.activity as Activity).noInternet(positiveClick = { fragment.hasOrder() })
        // Only t.toString() is logged, so the stack trace is not kept.
        Log.e("Throwable", t.toString())
    }
}
