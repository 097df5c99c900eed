/*
 * Snackbar tap handler for the teacher HomeFragment, visible only inside the module; built with
 * the failed request code, it reruns the matching permission check.
 */
package com.norsaria.hessati.main.homeTeacher

import com.google.android.material.snackbar.Snackbar

internal class PermissionRetrySnackbarAction(
    private val fragment: HomeFragment,
    private val requestCode: Int
) : (Snackbar) -> Unit {

    override fun invoke(it: Snackbar) {
        // Request code 1003 retries map permission; any other code calls checkPermission instead.
        when (requestCode) {
            1003 -> fragment.checkMapPermission { fragment.initMapWithPermission() }
            else -> fragment.checkPermission()
        }
    }

}
