/*
 * An RxJava error handler that only disposes the subscription in the shared holder, if one is set;
 * the error itself is dropped.
 */
package com.norsaria.hessati.main.homeClient

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class DataErrorConsumer(private val disposable: Ref.ObjectRef<Disposable?>):Consumer<Throwable> {
  override fun accept(it: Throwable?) {
    disposable.element?.dispose()

  }
}
