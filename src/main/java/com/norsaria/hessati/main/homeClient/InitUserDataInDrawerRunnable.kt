/*
 * Fills the main activity's navigation drawer with the signed-in user's details when run. With no
 * user present, it shows a toast, clears the activity task and opens the account screen instead.
 * Otherwise it sets the image, rating, name, balance, counts and phone from the user object, and
 * makes both the header and edit views open the student profile.
 */
package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.mcxiaoke.koi.ext.toast
import com.norsaria.hessati.R
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.utils.loadLocalImage

internal class InitUserDataInDrawerRunnable internal constructor(private val activity: MainActivity) : Runnable {
    override fun run() {
        if (activity.user == null) {
            activity.toast(activity.resources.getString(R.string.Problem_obtaining_user_data_please_log_in))
            activity.finishAffinity()
            activity.startActivity(Intent(activity, AccountActivity::class.java))
            // Returning here stops the run, so no view is filled after the activity has been
            // finished.
            return
        }
        activity.user?.run {

            loadLocalImage(activity.findViewById<RoundedImageView>(R.id.user_image), image)
            // A null rating shows as zero stars.
            activity.findViewById<RatingBar>(R.id.rating_bar).rating = rating?.toFloat() ?: 0f
            activity.findViewById<TextView>(R.id.user_name).text  = name
            // The balance is shown with a currency suffix; for example, a balance of 120 gives
            // "120 SAR".
            activity.findViewById<TextView>(R.id.total_spent).text = "$balance SAR"
            activity.findViewById<TextView>(R.id.courses_count).text = courses_count
            activity.findViewById<TextView>(R.id.teachers_count).text = teachers_count
            activity.findViewById<TextView>(R.id.number_text).text = phone
            activity.findViewById<TextView>(R.id.user_name).text = name
            activity.findViewById<TextView>(R.id.specialist).setText(R.string.student)
            activity.findViewById<LinearLayout>(R.id.header_section).setOnClickListener(OpenStudentProfileFromHeaderListener(activity))
            activity.findViewById<TextView>(R.id.edit).setOnClickListener(OpenStudentProfileFromEditListener(activity))

        }
    }
}
