/*
 * Holds the invoice_id string that PaymentStatusApiResult carries as its data.
 */
package com.norsaria.hessati.api.model

class PaymentStatusData(
    val invoice_id : String
)
