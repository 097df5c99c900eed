/*
 * Runs the same check as CheckMapPermissionAction, but with request code 251 rather than 252, and
 * on success it calls enabledLocation instead of enabling map location.
 */
package com.norsaria.hessati.main.homeClient

import com.norsaria.hessati.utils.LocationUtil

internal class CheckPermissionAction(private val fragment: MainFragment) : () -> Unit {

    override fun invoke() {
        LocationUtil.check(fragment.mainActivity, succeed = {
            LocationUtil.displayLocationSettingsRequest(fragment.mainActivity, 251)
            fragment.enabledLocation()
        }, canceled = {
            LocationUtil.displayLocationSettingsRequest(fragment.mainActivity, 251)
        })
    }

}
