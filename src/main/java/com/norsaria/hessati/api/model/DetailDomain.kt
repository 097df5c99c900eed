/*
 * Models a payload as nested immutable data classes: an optional Data block holding a Details
 * record and a result string, an optional Errors block holding one global string, and a top-level
 * message, with every field nullable.
 */
package com.norsaria.hessati.api.model

data class DetailDomain(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val details: Details?,
        val result: String?
    ) {
        /**
         * Counts, totals and balance are Strings rather than numbers, so callers must parse them
         * and handle null or non-numeric text before any arithmetic.
         */
        data class Details(
            val balance: String?,
            val contact_email: String?,
            val courses_count: String?,
            val current_orders: String?,
            val facebook: String?,
            val hours_count: String?,
            val instagram: String?,
            val linkedin: String?,
            val offers_count: String?,
            val online: String?,
            val phone: String?,
            val phone2: String?,
            val scheduled_orders: String?,
            val snapchat: String?,
            val students_count: String?,
            val teachers_count: String?,
            val total_cost: String?,
            val total_cost_per_hour: String?,
            val total_spent: String?,
            val twitter: String?,
            val user_id: String?,
            val youtube: String?
        )
    }

    data class Errors(
        val global: String?
    )
}
