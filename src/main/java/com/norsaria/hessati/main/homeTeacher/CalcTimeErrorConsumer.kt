package com.norsaria.hessati.main.homeTeacher

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

/**
 * Consumer for calculating time error - disposes API connection.
 *
 * @param disposable Reference to the API disposable to clean up
 */
class CalcTimeErrorConsumer(private val disposable: Ref.ObjectRef<Disposable>) :
    Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        // The error itself is dropped; disposal is skipped while the Ref holds no Disposable.
        disposable.element?.dispose()
    }

}
