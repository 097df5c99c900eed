/*
 * Models an account reply in which data, errors and message may each be null.
 */
package com.norsaria.hessati.api.model

data class AccountResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    /**
     * Debt figures and the order flag are kept as strings, not numbers or booleans.
     */
    data class Data(
        val allowed_debt: String?,
        val can_order: String?,
        val debt: String?,
        val result: String?
    )

    data class Errors(
        val global: String?
    )
}
