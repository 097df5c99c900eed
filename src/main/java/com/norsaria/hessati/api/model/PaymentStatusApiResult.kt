/*
 * Payment status response in which message and data are required but errors may be null.
 */
package com.norsaria.hessati.api.model

class PaymentStatusApiResult(
    val message: String,
    val data: PaymentStatusData,
    val errors : ValidationError?,
)
