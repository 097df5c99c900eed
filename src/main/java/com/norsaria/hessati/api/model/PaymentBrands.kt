/*
 * Models a payment brand list response: optional Data with a brand list, optional Errors and a
 * message.
 */
package com.norsaria.hessati.api.model

data class PaymentBrands(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val payment_brands: List<PaymentBrand>?,
        val result: String?
    ) {
        /**
         * isChecked is the only mutable field. As a constructor property it takes part in equals
         * and hashCode, so changing it changes equality.
         */
        data class PaymentBrand(
            val getPaymentFirst: Boolean?,
            val logo: String?,
            val value: String?,
            val name: String?,
            val supports_recurring: Boolean?,
            var isChecked: Boolean?
        )
    }

    data class Errors(
        val global: String?
    )
}
