/*
 * Snackbar action that ignores the snackbar and passes map initialization to the fragment's
 * checkMapPermission as its callback.
 */
package com.norsaria.hessati.main.homeClient

import com.google.android.material.snackbar.Snackbar

class ActivityResultSnackbarAction(
    private val fragment: MainFragment
) : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {
        fragment.checkMapPermission { fragment.initMapWithPermission() }
    }
}
