/*
 * Models a coupons response as nested immutable data classes. The top-level result can carry a
 * data payload, an errors object and a message. The payload nests coupons, each coupon's subjects
 * and each subject's category. Every field is nullable, so readers must null-check at each level.
 */
package com.norsaria.hessati.api.model

data class CouponsResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val coupons: List<Coupon?>?,
        val more_available: String?,
        val result: String?
    ) {
        data class Coupon(
            val coupon_code: String?,
            val coupon_id: String?,
            val coupon_type: String?,
            val is_used: String?,
            val max_discount: String?,
            val name: String?,
            val period_of_validity: String?,
            val price: String?,
            val status: String?,
            val subjects: List<Subject?>?,
            val valid_from: String?,
            val valid_to: String?
        ) {
            data class Subject(
                val app_percentage: String?,
                val category: Category?,
                val description: String?,
                val image: String?,
                val name: String?,
                val service_discount_amount: String?,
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
     * Holds only a single global error text.
     */
    data class Errors(
        val global: String?
    )
}
