/*
 * Holds a nested response shape in which every field is nullable: MainData wraps optional Data,
 * Errors and a message, and Data carries Details.
 */
package com.norsaria.hessati.api.model

data class MainData(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val details: Details?,
        val result: String?
    ) {
        /**
         * Counts, money and flags are all String?, so callers must null-check and parse them
         * before any arithmetic or comparison.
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

    /**
     * Errors can be present while its only field, global, is still null.
     */
    data class Errors(
        val global: String?
    )
}
