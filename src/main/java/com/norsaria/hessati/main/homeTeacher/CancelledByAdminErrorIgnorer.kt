/*
 * Stateless singleton; one instance serves as onError for every subscription it is given to.
 */
package com.norsaria.hessati.main.homeTeacher

import io.reactivex.functions.Consumer

/**
 * Discards the error, so failures end here instead of reaching RxJava's default handler.
 */
object CancelledByAdminErrorIgnorer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
    }
}
