/*
 * Snackbar action for MainFragment, built with the request code that failed; on tap it runs the
 * matching check again and passes initMapWithPermission as the map check's follow-up.
 */
package com.norsaria.hessati.main.homeClient

import com.google.android.material.snackbar.Snackbar

class PermissionRetrySnackbarAction(
    private val fragment: MainFragment,
    private val requestCode: Int
) : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {
        // Code 1003 retries the map permission; every other code runs the general check.
        if (requestCode == 1003) {
            fragment.checkMapPermission { fragment.initMapWithPermission() }
        } else {
            fragment.checkPermission()
        }
    }
}
