/*
 * Gathers an order's fields in mutable properties, so they can be set one by one.
 */
package com.norsaria.hessati.api.model

/**
 * By default the order is NOW, paid in cash, with duration "1", is_remote "0" and gender empty
 * rather than null.
 */
data class NewOrderModel(

    var subject_id: String? = null,
    var type: String = "NOW",
    var due_date: String? = null,
    var payment_method: String = "cash",
    var address: String? = null,
    var city_id: String? = null,
    var longitude: String? = null,
    var latitude: String? = null,
    var duration: String? = "1",
    var customer_notes: String? = null,
    var discount_method_id: String? = null,
    var discount_method_type: String? = null,
    var discount_method_code: String? = null,
    var payment_method_id: String? = null,
    var payment_brand: Boolean? = null,
    var gender : String? = "",
    var is_remote : String? = "0"


)
