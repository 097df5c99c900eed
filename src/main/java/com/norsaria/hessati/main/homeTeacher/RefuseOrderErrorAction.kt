/*
 * Retry callback for the no-internet prompt after a failed refuse request; it reloads order state
 * through hasOrder.
 */
package com.norsaria.hessati.main.homeTeacher

class RefuseOrderErrorAction(private val outer: RefuseOrderErrorConsumer): () -> Unit {
    override fun invoke() {
        outer.fragment.hasOrder()
    }
}
