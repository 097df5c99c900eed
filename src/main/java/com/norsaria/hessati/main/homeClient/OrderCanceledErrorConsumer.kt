/*
 * Stateless singleton error callback; its accept has no body and no side effects.
 */
package com.norsaria.hessati.main.homeClient

import io.reactivex.functions.Consumer

object OrderCanceledErrorConsumer : Consumer<Throwable> {
    /**
     * Discards the error silently, yet as onError it prevents RxJava rethrowing.
     */
    override fun accept(t: Throwable) {
    }
}
