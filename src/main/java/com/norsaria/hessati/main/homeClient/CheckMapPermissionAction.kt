/*
 * Runs LocationUtil.check for the map. On success it shows the location settings request with code
 * 252 and then enables map location, handing on funResult; on cancel it only shows the request.
 */
package com.norsaria.hessati.main.homeClient

import com.norsaria.hessati.utils.LocationUtil

internal class CheckMapPermissionAction(
    private val fragment: MainFragment,
    private val funResult: () -> Unit
) : () -> Unit {

    override fun invoke() {
        LocationUtil.check(fragment.mainActivity, succeed = {
            LocationUtil.displayLocationSettingsRequest(fragment.mainActivity, 252)
            fragment.enabledMapLocation(funResult)
        }, canceled = {
            LocationUtil.displayLocationSettingsRequest(fragment.mainActivity, 252)
        })
    }

}
