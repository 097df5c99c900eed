/*
 * Holds nullable data, errors and message; Data reuses the order type nested in HasOrderResult.
 */
package com.norsaria.hessati.api.model

data class EndOrderResult(
    val `data`: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val order: HasOrderResult.Data.Order?,
        val result: String?
    )

    data class Errors(
        val global: String?
    )
}
