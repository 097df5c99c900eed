/*
 * Profile click handler that routes an address change through
 * ProviderProfileActivity.checkPopPermission, with applyIfLocationEnabled as its callback.
 */
package com.norsaria.hessati.main.profile

import android.view.View

class ChangeAddressClickListener(private val activity: ProviderProfileActivity):View.OnClickListener {
    /**
     * Location is applied inside the callback given to checkPopPermission.
     */
    override fun onClick(v: View?) = activity.checkPopPermission{
        activity.applyIfLocationEnabled()
    }
}
