package com.norsaria.hessati.main.homeTeacher

import com.google.android.material.snackbar.Snackbar

internal class NoPermissionResultSnackbarAction(
    private val fragment: HomeFragment,
    private val requestCode: Int
) : (Snackbar) -> Unit {

    override fun invoke(it: Snackbar) {
        // Same mapping as PermissionDeniedSnackbarAction: 1003 retries map permission, other codes
        // call checkPermission.
        when (requestCode) {
            1003 -> fragment.checkMapPermission { fragment.initMapWithPermission() }
            else -> fragment.checkPermission()
        }
    }

}
