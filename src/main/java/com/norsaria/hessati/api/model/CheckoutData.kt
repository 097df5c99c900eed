/*
 * Mutable checkout fields; add_new defaults to false and every other field must be supplied.
 */
package com.norsaria.hessati.api.model

data class CheckoutData(
    var amount: String,
    var payment_type: String,
    var currency: String,
    var add_new: Boolean = false,
    var payment_brand: String
)
