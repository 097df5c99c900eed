/*
 * Error consumer for an Rx subscription: when an error arrives, it disposes the Disposable held in
 * the shared reference, if one has been stored.
 */
package com.norsaria.hessati.main.homeTeacher

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

internal class DisposeOnErrorConsumer<T>(
    private val disposable: Ref.ObjectRef<Disposable>
) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        disposable.element?.dispose()
    }
}
