/*
 * When the check takes the granted path, shows the location settings request with code 251, then
 * calls activity.enabledLocation().
 */
package com.norsaria.hessati.main.homeTeacher

import com.norsaria.hessati.utils.LocationUtil

internal class CheckPermissionGrantedAction(private val parent: CheckPermissionAction) : () -> Unit {
    override fun invoke() {
        LocationUtil.displayLocationSettingsRequest(parent.activity, 251)

        parent.activity.enabledLocation()
    }
}
