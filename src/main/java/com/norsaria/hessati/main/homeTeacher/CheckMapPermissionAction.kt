package com.norsaria.hessati.main.homeTeacher

import android.app.Activity
import com.norsaria.hessati.utils.LocationUtil

/**
 * Action for checking location access before enabling the map location.
 *
 * @property fragment The HomeFragment for Android context
 * @property funResult Callback passed on to enabledMapLocation
 */
class CheckMapPermissionAction(
    private val fragment: HomeFragment,
    private val funResult: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Both branches show the location settings request with code 252, distinct from the 251 in
        // CheckPermissionAction; only the first then enables the map location.
        LocationUtil.check(
            fragment.activity as Activity,
            {
                LocationUtil.displayLocationSettingsRequest(fragment.activity as Activity, 252)
                fragment.enabledMapLocation(funResult)
            },
            { LocationUtil.displayLocationSettingsRequest(fragment.activity as Activity, 252) }
        )
    }
}
