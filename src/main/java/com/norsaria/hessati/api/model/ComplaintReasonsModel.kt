/*
 * Response model where data wraps a nullable cancel-reason list and result, beside a global error.
 */
package com.norsaria.hessati.api.model

data class ComplaintReasonsModel(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val cancel_reasons: List<ComplaintReason?>?,
        val result: String?
    ) {
        /**
         * isChoose, the only var, defaults to false and takes part in equals.
         */
        data class ComplaintReason(
            val cancel_reason_id: String?,
            val key: String?,
            val reason: String?,
            val type: String?,
            var isChoose:Boolean=false
        )
    }

    data class Errors(
        val global: String?
    )
}
