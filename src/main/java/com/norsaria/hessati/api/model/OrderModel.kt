/*
 * Holds one order as a value type, with its car type, customer and service provider nested as
 * their own value types. Every order field is nullable, and amounts, coordinates and dates are
 * kept as strings that callers must null-check and parse.
 */
package com.norsaria.hessati.api.model

/**
 * service_provider_rating is the only var; since it is a constructor property, changing it also
 * changes equals and hashCode.
 */
data class OrderModel(

    val cancelled: String?,
    val car_type: CarType?,
    val code: String?,
    val coupon: Any?,
    val created_at: String?,
    val current_address: String?,
    val current_latitude: String?,
    val current_longitude: String?,
    val customer: Customer?,
    val customer_payment_amount: String?,
    val customer_rating: String?,
    val delay_time: String?,
    val delay_time_cost: String?,
    val destination_address: String?,
    val destination_latitude: String?,
    val destination_longitude: String?,
    val kilometers_travelled: String?,
    val order_id: String?,
    val order_start_date: String?,
    val order_start_time: String?,
    val order_start_time_ago: String?,
    val order_type: String?,
    val payment_amount: String?,
    val payment_method: String?,
    val service_provider: SimpleUser?,
    var service_provider_rating: String?,
    val status: String?,
    val user_notes: String?,
    val waiting_time: String?,
    val accept_serving_longitude: String?,
    val accept_serving_latitude: String?,
    val start_serving_longitude: String?,
    val start_serving_latitude: String?

    ) {

    /**
     * Prices, percentages and the selection flag stay strings; nothing here converts them.
     */
    data class CarType(
        val app_percentage: String?,
        val automatically_select_service_provider: String?,
        val car_type_id: String?,
        val extra_time_cost: String?,
        val image: String?,
        val initial_price: String?,
        val name: String?,
        val price_per_km: String?
    )
    data class Customer(val id: String?,
                             val image: String?,
                             val name: String?,
                             val phone: String?)

    /**
     * Unlike the other types, id, name and image are non-null; only rating may be missing.
     */
    data class SimpleUser(val id: String, val name: String, val image: String,val rating: String?)

}
