/*
 * Gson response shape holding a message, optional validation errors, and optional data naming a
 * result plus the canceled order's id.
 */
package com.norsaria.hessati.api.basic

import com.google.gson.annotations.SerializedName

data class MainReplay(

    val message: String?,
    val data: DataReplay?,
    val errors: ValidationError?
) {

    data class DataReplay(
        val result: String,
        val order: CanceledOrder
    )

    data class CanceledOrder(

        @SerializedName("order_id")
        val orderId: String
    )
}
