/*
 * Holds one user's position record: latitude and longitude as strings, contact details, user type
 * and a nested Meta block.
 */
package com.norsaria.hessati.api.model

/**
 * Every property is nullable with no default, so callers must pass each value or null, and readers
 * must check for null.
 */
data class MoveResponse(
    val `$loki`: Int?,
    val active: Int?,
    val latitude: String?,
    val longitude: String?,
    val meta: Meta?,
    val option_id: Int?,
    val socket_id: String?,
    val user_id: Int?,
    val name: String?,
    val email: String?,
    val phone: String?,
    val image: String?,
    val user_type:String?
) {
    data class Meta(
        val created: Long?,
        val revision: Int?,
        val updated: Long?,
        val version: Int?
    )
}
