/*
 * One shared, stateless instance that serves as the error callback of every subscription it is
 * passed to.
 */
package com.norsaria.hessati.main.homeClient

import io.reactivex.functions.Consumer

object OrderWasCanceledErrorConsumer : Consumer<Throwable> {
    /**
     * Ignores the error, but as onError it stops RxJava rethrowing it.
     */
    override fun accept(t: Throwable) {
    }

}
