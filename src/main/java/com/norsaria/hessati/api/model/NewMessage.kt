/*
 * Carries a chat message's text with its order id and room id.
 */
package com.norsaria.hessati.api.model

data class NewMessage(
    val message: String,
    val order_id: Int,
    val room_id: String
)
