package com.norsaria.hessati.main.homeClient

import io.reactivex.functions.Consumer

object InitEventsConsumer16 : Consumer<Throwable> {
    /**
     * Swallows the error, so failures here leave no log at all.
     */
    override fun accept(t: Throwable) {
    }
}
