/*
 * Models a payment status reply as a tree of immutable data classes. The top level carries data,
 * errors and a message. Data wraps a Response with card, customer, risk and 3-D Secure details,
 * and Errors holds one global text. No logic lives here, and every property is nullable, so any
 * level may be null and readers must chain safe calls, for example data?.response?.result?.code.
 */
package com.norsaria.hessati.api.model

data class paymentStatusResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
){
    data class Data(
        val response: Response?,
        val result: String?
    ){
        data class Response(
            val amount: String?,
            val buildNumber: String?,
            val card: Card?,
            val currency: String?,
            val customParameters: CustomParameters?,
            val customer: Customer?,
            val descriptor: String?,
            val id: String?,
            val ndc: String?,
            val paymentBrand: String?,
            val paymentType: String?,
            val recurringType: String?,
            val result: Result?,
            val resultDetails: ResultDetails?,
            val risk: Risk?,
            val threeDSecure: ThreeDSecure?,
            val timestamp: String?
        ){
            /**
             * Card holds no full card number, only bin and last4Digits alongside the expiry and
             * holder fields.
             */
            data class Card(
                val bin: String?,
                val binCountry: String?,
                val expiryMonth: String?,
                val expiryYear: String?,
                val holder: String?,
                val last4Digits: String?
            )

            data class CustomParameters(
                val CTPE_DESCRIPTOR_TEMPLATE: String?,
                val SHOPPER_MSDKIntegrationType: String?,
                val SHOPPER_MSDKVersion: String?,
                val SHOPPER_OS: String?,
                val SHOPPER_device: String?
            )

            data class Customer(
                val email: String?,
                val ip: String?,
                val ipCountry: String?
            )

            data class Result(
                val code: String?,
                val description: String?
            )

            data class ResultDetails(
                val OrderId: String?,
                val RequestId: String?,
                val ResponseCode: String?,
                val RiskResponseCode: String?,
                val RiskStatusCode: String?,
                val action: String?
            )

            data class Risk(
                val score: String?
            )

            data class ThreeDSecure(
                val eci: String?
            )
        }
    }

    /**
     * Errors carries a single global string rather than one error per field.
     */
    data class Errors(
        val global: String?
    )
}
