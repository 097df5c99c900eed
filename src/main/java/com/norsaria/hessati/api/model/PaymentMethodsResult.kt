/*
 * Models a payment-methods response with nullable data, errors and message parts; data pairs a
 * result string with a list of stored payment methods, each described only by nullable fields.
 */
package com.norsaria.hessati.api.model

data class PaymentMethodsResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val payment_methods: List<PaymentMethod>?,
        val result: String?
    ) {
        /**
         * Only is_default and supports_recurring are var, so just these two can be reassigned
         * after construction.
         */
        data class PaymentMethod(
            val account_holder: String?,
            val bin: String?,
            val bin_country: String?,
            val expiry_month: String?,
            val expiry_year: String?,
            val last_4_digits: String?,
            val payment_brand: String?,
            val payment_method_id: String?,
            val registration_id: String?,
            var is_default: String?,
            var supports_recurring: Boolean?,
            val brand_logo: String?
        )
    }

    data class Errors(
        val global: String?
    )
}
