/*
 * Snackbar action that rechecks map permission and hands map initialization to the fragment's
 * permission-check callback.
 */
package com.norsaria.hessati.main.homeTeacher

import com.google.android.material.snackbar.Snackbar

internal class MapPermissionSnackbarAction(
    private val fragment: HomeFragment
) : (Snackbar) -> Unit {

    override fun invoke(it: Snackbar) {
        fragment.checkMapPermission { fragment.initMapWithPermission() }
    }
}
