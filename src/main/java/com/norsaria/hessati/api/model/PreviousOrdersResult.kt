/*
 * Previous-orders response whose orders list reuses the Order type nested in HasOrderResult.
 */
package com.norsaria.hessati.api.model

data class PreviousOrdersResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    /**
     * more_available is held as a nullable String rather than a Boolean.
     */
    data class Data(
        val more_available: String?,
        val orders: List<HasOrderResult.Data.Order>?,
        val result: String?
    )

    data class Errors(
        val global: String?
    )
}
