/*
 * Stateless object, so the same instance can be handed to any subscription as its error callback.
 */
package com.norsaria.hessati.main.homeClient

import io.reactivex.functions.Consumer

object ProviderEndOrderErrorConsumer : Consumer<Throwable> {
    /**
     * Empty handler: the error is dropped, and RxJava does not rethrow it.
     */
    override fun accept(t: Throwable) {
    }
}
