/*
 * Single instance shared by all subscribers; accept returns at once for any Throwable.
 */
package com.norsaria.hessati.main.homeClient

import io.reactivex.functions.Consumer

object PaidSuccessErrorConsumer : Consumer<Throwable> {
    /**
     * Swallows the error, so failures here leave no log at all.
     */
    override fun accept(t: Throwable) {
    }
}
