/*
 * Checkout-preparation response whose message and data are nullable and reassignable, while errors
 * is read-only.
 */
package com.norsaria.hessati.api.model

class PrepareCheckoutApiResult(
    var message: String?,
    var data: PrepareCheckoutData?,
    val errors: ValidationError?)
