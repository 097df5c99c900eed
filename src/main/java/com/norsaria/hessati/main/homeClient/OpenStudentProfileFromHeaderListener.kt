/*
 * Holds the activity passed in and, on every click, launches StudentProfileActivity from it
 * through a plain explicit intent that carries no extras.
 */
package com.norsaria.hessati.main.homeClient

import android.app.Activity
import android.content.Intent
import android.view.View
import com.norsaria.hessati.main.profile.StudentProfileActivity

class OpenStudentProfileFromHeaderListener(
    private val activity: Activity
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Opens the student profile; the clicked view is ignored, so any view can share this
        // listener.
        activity.startActivity(Intent(activity, StudentProfileActivity::class.java))
    }
}
