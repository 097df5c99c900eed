/*
 * Response model where data carries a nullable country list and result, and errors carries one
 * global message.
 */
package com.norsaria.hessati.api.model

data class CountryResult(
    val `data`: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val countries: List<Country?>?,
        val result: String?
    ) {
        /**
         * Every field is nullable, so callers must check each before use.
         */
        data class Country(
            val code: String?,
            val country_id: Int?,
            val flag: String?,
            val name: String?
        )
    }

    data class Errors(
        val global: String?
    )
}
