/*
 * Holds one order record as an immutable value with no logic; every property is nullable, so
 * callers must null-check each field before use.
 */
package com.norsaria.hessati.api.model

/**
 * As a data class, equals, hashCode, toString and copy cover every constructor property;
 * coordinates and times stay strings, so callers must parse them.
 */
data class NodeOrder(
    val attempts: Int?,
    val code: String?,
    val created_at: String?,
    val current_latitude: String?,
    val current_longitude: String?,
    val customer_id: Int?,
    val customer_payment_amount: Int?,
    val delay_time: Int?,
    val delay_time_cost: Int?,
    val destination_latitude: String?,
    val destination_longitude: String?,
    val discount: Int?,
    val extra_time_cost: Int?,
    val id: Int?,
    val initial_price: Int?,
    val options_id: Int?,
    val order_start_time: String?,
    val order_type: String?,
    val payment_amount: Int?,
    val payment_amount_due: Int?,
    val payment_method: String?,
    val price_per_km: Int?,
    val providers_notified: String?,
    val service_provider_share: Int?,
    val service_type: String?,
    val status: String?,
    val updated_at: String?,
    val used_by_coupon: Int?
)
