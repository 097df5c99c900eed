/*
 * Models a notification list response as nested data classes: an optional Data payload, an
 * optional Errors holding one global message, and a top-level message.
 */
package com.norsaria.hessati.api.model

data class NotificationListResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val more_available: String?,
        val notifications: List<Notification>?,
        val result: String?
    ) {
        /**
         * Flags such as seen and from_admins are nullable strings rather than booleans, so a check
         * on them works on text and must handle null.
         */
        data class Notification(
            val description: String?,
            val image: String?,
            val link: String?,
            val notification_id: String?,
            val time_ago: String?,
            val title: String?,
            val from_admins:String?,
            val seen:String?
        )
    }

    data class Errors(
        val global: String?
    )
}
