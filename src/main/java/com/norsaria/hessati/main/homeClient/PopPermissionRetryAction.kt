/*
 * Retry action that repeats checkPopPermission on the fragment, again passing
 * applyIfLocationEnabled as the callback.
 */
package com.norsaria.hessati.main.homeClient

class PopPermissionRetryAction(
    private val fragment: MainFragment
) : () -> Unit {
    override fun invoke() {
        fragment.checkPopPermission {
            fragment.applyIfLocationEnabled()
        }
    }
}
