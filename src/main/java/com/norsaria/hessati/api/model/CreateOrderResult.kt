/*
 * Holds the result of creating an order as a tree of nested Kotlin data classes. The outer result
 * wraps a Data holder, which carries an Order; the Order nests a Customer and a Subject, and the
 * Subject nests a Category. No type has logic beyond what data classes generate, so equality, copy
 * and toString cover every field. Every property is nullable, so callers must handle null at each
 * level before reading deeper.
 */
package com.norsaria.hessati.api.model

import com.norsaria.hessati.api.basic.ValidationError

/**
 * A response may carry data, errors or a message, and nothing here forces only one of them to be
 * set, so callers must check each.
 */
data class CreateOrderResult(
    val data: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    /**
     * The result field is a plain string next to the order, not an enum, so any value compares
     * only by text.
     */
    data class Data(
        val order: Order?,
        val result: String?
    ) {
        /**
         * Amounts, coordinates, dates and flags are all typed as String?, so arithmetic or date
         * handling needs parsing by the caller. The coupon and service_provider fields are Any?,
         * so reading them requires a runtime type check.
         */
        data class Order(
            val actual_payment_amount: String?,
            val address: String?,
            val amount_paid: String?,
            val bill_notes: String?,
            val cancelled: String?,
            val code: String?,
            val coupon: Any?,
            val created_at: String?,
            val customer: Customer?,
            val customer_notes: String?,
            val customer_rating: String?,
            val date: String?,
            val discount: String?,
            val duration: String?,
            val end_serving_date: String?,
            val extra_time: String?,
            val extra_time_cost: String?,
            val initial_service_provider_share: String?,
            val latitude: String?,
            val longitude: String?,
            val min_bid: String?,
            val order_id: String?,
            val payment_amount: String?,
            val payment_amount_due: String?,
            val payment_method: String?,
            val service_fee: String?,
            val service_provider: Any?,
            val service_provider_notes: String?,
            val service_provider_rating: String?,
            val service_provider_share: String?,
            val start_serving_date: String?,
            val status: String?,
            val subject: Subject?,
            val time: String?,
            val time_ago: String?,
            val time_spent_serving: String?,
            val type: String?,
            val vat: String?
        ) {
            /**
             * Includes bank and identity fields such as iban and id_card, and because this is a
             * data class its generated toString prints them all.
             */
            data class Customer(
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
                val type: String?,
                val user_id: String?
            )

            /**
             * The app_percentage field is kept as text, like the amounts in Order.
             */
            data class Subject(
                val app_percentage: String?,
                val category: Category?,
                val description: String?,
                val image: String?,
                val name: String?,
                val subject_id: String?
            ) {
                /**
                 * Nested inside Subject, so it is reached only through order.subject?.category.
                 */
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
