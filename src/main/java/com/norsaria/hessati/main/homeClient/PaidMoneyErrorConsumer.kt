/*
 * Error callback that disposes the subscription held in the shared reference and discards the
 * throwable.
 */
package com.norsaria.hessati.main.homeClient

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class PaidMoneyErrorConsumer<T>(val paidDisposable: Ref.ObjectRef<Disposable?>) :
    Consumer<Throwable> {
    override fun accept(t: Throwable) {
        paidDisposable.element?.dispose()
    }


}
