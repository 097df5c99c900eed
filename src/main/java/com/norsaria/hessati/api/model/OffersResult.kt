/*
 * Models an offers response as a tree of immutable data classes. The top level holds data, errors
 * and a message; Data holds the offer list; each Offer nests its service provider, the provider's
 * subjects and each subject's category. There is no logic: values are only read through
 * properties.
 */
package com.norsaria.hessati.api.model

/**
 * All three top-level properties are nullable, so readers must null-check data before reaching
 * offers.
 */
data class OffersResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    /**
     * more_available is a String rather than a Boolean, so any test of it is a string comparison
     * left to the caller.
     */
    data class Data(
        val more_available: String?,
        val offers: List<Offer>?,
        val result: String?
    ) {
        /**
         * bid and cost_per_hour are strings and must be parsed before any arithmetic. order is the
         * only non-nullable property here.
         */
        data class Offer(
            val bid: String?,
            val offer_id: String?,
            val order_id: String?,
            val service_provider: ServiceProvider?,
            val service_provider_notes: String?,
            val status: String?,
            val cost_per_hour: String?,
            val order: OrderModel
        ) {
            /**
             * Numeric-looking values such as age, rating, hours_count and total_cost_per_hour are
             * also strings. nationality_flag is the only non-nullable one.
             */
            data class ServiceProvider(
                val account_holder_name: String?,
                val account_number: String?,
                val age: String?,
                val bank_name: String?,
                val birth_date: String?,
                val cv: String?,
                val degree: String?,
                val education_level: String?,
                val email: String?,
                val experience: String?,
                val experience_certificate: String?,
                val gender: String?,
                val iban: String?,
                val id_card: String?,
                val image: String?,
                val name: String?,
                val nationality: String?,
                val online: String?,
                val phone: String?,
                val profile: String?,
                val rating: String?,
                val subjects: List<Subject>?,
                val type: String?,
                val user_id: String?,
                val total_cost_per_hour: String?,
                val hours_count: String?,
                val students_count: String?,
                val nationality_flag: String
            ) {
                data class Subject(
                    val app_percentage: String?,
                    val category: Category?,
                    val description: String?,
                    val image: String?,
                    val name: String?,
                    val subject_id: String?
                ) {
                    data class Category(
                        val category_id: String?,
                        val description: String?,
                        val image: String?,
                        val name: String?
                    )
                }
            }
        }
    }

    /**
     * Errors carries a single global string.
     */
    data class Errors(
        val global: String?
    )
}
