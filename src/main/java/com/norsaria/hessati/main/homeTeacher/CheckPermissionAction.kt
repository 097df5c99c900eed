/*
 * Runs the location check for HomeActivity and routes the outcome to CheckPermissionGrantedAction
 * or CheckPermissionDeniedAction, both of which reach the activity through this object.
 */
package com.norsaria.hessati.main.homeTeacher

import com.norsaria.hessati.utils.LocationUtil

internal class CheckPermissionAction(val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        LocationUtil.check(
            activity,
            CheckPermissionGrantedAction(this),
            CheckPermissionDeniedAction(this)
        )
    }
}
