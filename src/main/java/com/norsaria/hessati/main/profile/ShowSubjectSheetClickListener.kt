/*
 * Shows the subject bottom sheet through the activity's fragment manager under a fixed tag,
 * posting the show call to the UI thread.
 */
package com.norsaria.hessati.main.profile

import android.view.View
import com.norsaria.hessati.main.sheet.SubjectSheet

class ShowSubjectSheetClickListener(private val activity: ProviderProfileActivity, private val bottomSheetDialog: SubjectSheet):View.OnClickListener {
    override fun onClick(v: View?) {
        activity.runOnUiThread { bottomSheetDialog.show(
            activity.supportFragmentManager,
            "bottomSheetDialog"
        ) }
    }
}
