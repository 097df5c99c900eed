/*
 * Action that calls the fragment's checkPopPermission with applyIfLocationEnabled as the callback.
 */
package com.norsaria.hessati.main.homeClient

class PopPermissionAction(
    private val fragment: MainFragment
) : () -> Unit {
    override fun invoke() {
        fragment.checkPopPermission {
            fragment.applyIfLocationEnabled()
        }
    }
}
