/*
 * When the check takes the denied path, asks the activity to show the location settings request
 * with request code 251.
 */
package com.norsaria.hessati.main.homeTeacher

import com.norsaria.hessati.utils.LocationUtil

internal class CheckPermissionDeniedAction(private val parent: CheckPermissionAction) : () -> Unit {
    override fun invoke() {
        LocationUtil.displayLocationSettingsRequest(parent.activity, 251)
    }
}
