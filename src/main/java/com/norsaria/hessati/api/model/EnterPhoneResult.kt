/*
 * Holds nullable data, errors and message; Data carries an integer code, a result string and
 * send_code_attempts.
 */
package com.norsaria.hessati.api.model

data class EnterPhoneResult(
    val `data`: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val code: Int?,
        val result: String?,
        val send_code_attempts: Int?
    )

    data class Errors(
        val global: String?
    )
}
