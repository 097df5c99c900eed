/*
 * On an error, calls noInternet with a HasOrderRetry that reruns the fragment's hasOrder, disposes
 * the subscription in the shared holder, dismisses the loading indicator and logs the error.
 */
package com.norsaria.hessati.main.homeClient

import android.util.Log
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.noInternet
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class HasOrderErrorConsumer(val fragment: MainFragment, private val hasDisposable: Ref.ObjectRef<Disposable?>):Consumer<Throwable> {
  override fun accept(it: Throwable?) {
    noInternet(fragment.mainActivity,
        HasOrderRetry(this))
    hasDisposable.element?.dispose()
    dissmisLoading(fragment.mainActivity)
    Log.e("Throwable",it.toString())
  }
}
