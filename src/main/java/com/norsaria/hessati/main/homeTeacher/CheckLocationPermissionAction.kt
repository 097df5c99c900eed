/*
 * Function object that the teacher HomeFragment can hand around and run later; each run reads
 * fragment.activity afresh instead of keeping an activity reference.
 */
package com.norsaria.hessati.main.homeTeacher

import android.app.Activity
import com.norsaria.hessati.utils.LocationUtil

/**
 * Action for checking location access before enabling location; the fragment twin of
 * CheckPermissionAction, which does the same for HomeActivity.
 *
 * @property fragment The HomeFragment for Android context
 */
class CheckLocationPermissionAction(
    private val fragment: HomeFragment
) : () -> Unit {
    override fun invoke() {
        // Same flow as CheckMapPermissionAction but with code 251; only the first branch goes on
        // to call enabledLocation.
        LocationUtil.check(
            fragment.activity as Activity,
            {
                // The activity is read at each use; a detached fragment's null activity makes the
                // cast throw.
                LocationUtil.displayLocationSettingsRequest(fragment.activity as Activity, 251)
                // Called as soon as the request call returns, not from the request's answer.
                fragment.enabledLocation()
            },
            { LocationUtil.displayLocationSettingsRequest(fragment.activity as Activity, 251) }
        )
    }
}
