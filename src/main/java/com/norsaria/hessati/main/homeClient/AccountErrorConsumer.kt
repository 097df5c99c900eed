/*
 * An RxJava error handler that disposes the subscription in the shared holder, if one is set, then
 * logs the error text.
 */
package com.norsaria.hessati.main.homeClient

import android.util.Log
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class AccountErrorConsumer(private val accountDisposable : Ref.ObjectRef<Disposable?>): Consumer<Throwable> {
  override fun accept(it: Throwable?) {
    accountDisposable.element?.dispose()
    Log.e("Throwable",it.toString())
  }
}
