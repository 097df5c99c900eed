/*
 * A Throwable consumer that ignores every error passed to it.
 */
package com.norsaria.hessati.main.homeTeacher

import io.reactivex.functions.Consumer

object HomeActivityNavigationErrorConsumer : Consumer<Throwable> {

    override fun accept(error: Throwable?) {

    }
}
