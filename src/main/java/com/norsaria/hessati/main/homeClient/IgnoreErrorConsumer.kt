/*
 * Rx error consumer that accepts any Throwable and discards it silently.
 */
package com.norsaria.hessati.main.homeClient

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) { }
}
