/*
 * Describes a result that carries one order as nested data classes: the outer result wraps a Data
 * block, an Errors block and a message, Data wraps one Order, and Order wraps its customer,
 * service provider, subject and offer. Every property is nullable, so readers must handle each
 * level being absent. Amounts, coordinates, ratings and timestamps are strings, so the code that
 * reads them does any parsing.
 */
package com.norsaria.hessati.api.model

/**
 * Any of data, errors and message may be null at the same time, and nothing here requires exactly
 * one of data or errors to be present.
 */
data class HasOrderResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    /**
     * order_count is a var and can change after construction. Data classes include every
     * constructor property in equals and hashCode, so changing it also changes equality and hash,
     * which matters if an instance sits in a hash-based set or map. has_location_set is a nullable
     * Boolean, so null is distinct from false.
     */
    data class Data(
        val order: Order?,
        var order_count: Int?,
        val result: String?,
        val has_location_set: Boolean?
    ) {
        /**
         * Only teacher_arrive_time has a default, so every other argument must be passed when
         * building an Order by hand. customer_rating, service_provider_rating and status are vars
         * that can be updated in place, and they count in equals, hashCode and copy. coupon is
         * Any?, so its value needs a type check before use. offer reuses the Offer type from
         * OffersResult.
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
            var customer_rating: String?,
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
            val payment_brand: String?,
            val supports_recurring: Boolean?,
            val payment_amount: String?,
            val payment_amount_due: String?,
            val payment_method: String?,
            val service_fee: String?,
            val is_remote: String?,
            val room_sid: String?,
            val twilio_video_access_token: String?,
            val twilio_video_access_token_s: String?,
            val service_provider: ServiceProvider?,
            val service_provider_notes: String?,
            var service_provider_rating: String?,
            val service_provider_share: String?,
            val start_serving_date: String?,
            var status: String?,
            val subject: Subject?,
            val time: String?,
            val time_ago: String?,
            val time_spent_serving: String?,
            val type: String?,
            val vat: String?,
            val payment_method_id: String?,
            val app_percentage: String?,
            val vat_amount: String?,
            val start_lesson_timestamp: String?,
            val offer: OffersResult.Data.Offer?,
            val created_at_timestamp: String?,
            val cost_per_hour: String?,
            val lesson_duration: String?,
            val teacher_arrived: String?,
            /** When the teacher on his way is expected, "yyyy-MM-ddTHH:mm:ss". */
            val teacher_arrive_time: String? = null
        ) {
            // subjects is List<Any?>?, unlike ServiceProvider.subjects, so its items carry no
            // subject type and need checking before use.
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
                val subjects: List<Any?>?,
                val type: String?,
                val user_id: String?
            )

            // Has the same twenty-four property names as Customer, in the same order, then adds
            // cost and count totals and nationality_flag as strings. Its subjects list holds the
            // nested Subject below and may contain null entries.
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
                val subjects: List<Subject?>?,
                val type: String?,
                val user_id: String?,
                val total_cost: String?,
                val hours_count: String?,
                val total_cost_per_hour: String?,
                val students_count: String?,
                val nationality_flag: String?
            ) {
                // Has the same properties as Order.Subject but is a separate type, so a value of
                // one cannot stand in for the other without copying field by field.
                data class Subject(
                    val app_percentage: String?,
                    val category: Category?,
                    val description: String?,
                    val image: String?,
                    val name: String?,
                    val subject_id: String?
                ) {
                    /**
                     * Separate from Order.Subject.Category in the same way that its enclosing
                     * Subject is separate.
                     */
                    data class Category(
                        val category_id: String?,
                        val description: String?,
                        val image: String?,
                        val name: String?
                    )
                }
            }

            // This is the Subject that an Order refers to directly, and its Category below is
            // likewise its own type.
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

    /**
     * global holds a single error text with no per-field breakdown, and it is null when absent.
     */
    data class Errors(
        val global: String?
    )
}
