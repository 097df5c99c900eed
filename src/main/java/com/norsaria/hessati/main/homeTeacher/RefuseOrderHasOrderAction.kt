/*
 * Callback given to noInternet after an unsuccessful refuse reply; it reloads order state.
 */
package com.norsaria.hessati.main.homeTeacher

class RefuseOrderHasOrderAction(private val outer: RefuseOrderSuccessConsumer): () -> Unit {
    override fun invoke() {
        outer.fragment.hasOrder()
    }
}
