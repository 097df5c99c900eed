/*
 * Error path of the refuse-order request: it reloads order state, disposes the subscription
 * through the shared Ref, hides loading, shows the no-internet prompt whose retry calls hasOrder
 * again, and logs the throwable.
 */
package com.norsaria.hessati.main.homeTeacher

import android.util.Log

import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.noInternet

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

class RefuseOrderErrorConsumer(val fragment: HomeFragment, private val disposable: Ref.ObjectRef<Disposable?>): Consumer<Throwable> {
    override fun accept(t: Throwable) {
        fragment.hasOrder()

        disposable.element?.dispose()
        dissmisLoading(fragment.homeActivity)

        noInternet(fragment.homeActivity, RefuseOrderErrorAction(this))

        Log.e("Throwable", t.toString())
    }
}
