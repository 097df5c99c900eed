/*
 * Holds the notify_type value that only triggers a plain notification.
 */
package com.norsaria.hessati.fcm

object NotificationConst {
    const val notificationType = "ProviderToCustomer"

}
