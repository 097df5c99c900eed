/*
 * Models a rating-options response as nested data classes whose properties are all nullable, so
 * absent fields come through as null.
 */
package com.norsaria.hessati.api.model

data class RatingOptionsResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val rating_options: List<RatingOption?>?,
        val result: String?
    ) {
        data class RatingOption(
            val key: String?,
            val option: String?,
            val rating_option_id: String?,
            val type: String?
        )
    }

    data class Errors(
        val global: String?
    )
}
