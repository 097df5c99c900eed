/*
 * Models a registration response as nested data classes with every property nullable. The outer
 * level holds data, errors and a message. Data wraps a checkout id, a result string and a nested
 * response that carries its own result code and description.
 */
package com.norsaria.hessati.api.model

data class RegistrationResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val checkout_id: String?,
        val response: Response?,
        val result: String?
    ) {
        data class Response(
            val buildNumber: String?,
            val id: String?,
            val ndc: String?,
            val result: Result?,
            val timestamp: String?
        ) {
            data class Result(
                val code: String?,
                val description: String?
            )
        }
    }

    data class Errors(
        val global: String?
    )
}
