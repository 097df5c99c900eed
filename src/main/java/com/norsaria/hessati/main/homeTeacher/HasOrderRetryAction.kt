/*
 * Retry callback that asks the fragment to request its order state again.
 */
package com.norsaria.hessati.main.homeTeacher

internal class HasOrderRetryAction(private val consumer: HasOrderConsumer) : Function0<Unit> {
    override fun invoke() {

        consumer.fragment.hasOrder()
    }
}
