/*
 * Asks the teacher to confirm before finishing a lesson; on confirmation it ends the lesson
 * through the fragment and then clears the shared map.
 */
package com.norsaria.hessati.main.homeTeacher

import android.view.View
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.confirmationDialog

internal class FinishLessonClick(
    private val fragment: HomeFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        confirmationDialog(
            fragment.activity!!,
            fragment.button3_new!!,
            fragment.resources.getString(R.string.finish_lesson),
            fragment.resources.getString(R.string.do_you_want_finish_lesson)
        ) {
            fragment.endLesson()
            // The map is held in HomeFragment's companion, so clearing it removes everything drawn
            // on it, not only this lesson's markers.
            HomeFragment.mMap?.clear()
        }
    }

}
