/*
 * When an error arrives, disposes whatever subscription the shared reference holds, and skips
 * disposal if the reference is still null.
 */
package com.norsaria.hessati.main.homeClient

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class GetSideDataErrorConsumer<T>(
    private val disposable: Ref.ObjectRef<Disposable>
) : Consumer<Throwable> {

    override fun accept(t: Throwable?) {
        disposable.element?.dispose()
    }
}
