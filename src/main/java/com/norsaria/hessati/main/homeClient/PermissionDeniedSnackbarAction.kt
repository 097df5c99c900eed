package com.norsaria.hessati.main.homeClient

import com.google.android.material.snackbar.Snackbar

class PermissionDeniedSnackbarAction(
    private val fragment: MainFragment,
    private val requestCode: Int
) : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {
        // Same branching as NoPermissionResultSnackbarAction: 1003 retries map permission,
        // others the general check.
        if (requestCode == 1003) {
            fragment.checkMapPermission { fragment.initMapWithPermission() }
        } else {
            fragment.checkPermission()
        }
    }
}
