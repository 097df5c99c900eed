/*
 * Handles a tap on the finish-lesson button by showing confirmationDialog with the finish_lesson
 * and do_you_want_finish_lesson strings. It passes FinishLessonAction, so the lesson end goes
 * through the dialog and does not happen directly.
 */
package com.norsaria.hessati.main.homeTeacher

import android.app.Activity
import android.view.View
import android.widget.Button
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.confirmationDialog

class FinishLessonClickListener(val fragment: HomeFragment) : View.OnClickListener {
    override fun onClick(v: View?) {


        confirmationDialog(
            (fragment.activity as Activity),
            fragment.requireView().findViewById<Button>(R.id.finish_lesson),
                fragment.resources.getString(R.string.finish_lesson),
                fragment.resources.getString(R.string.do_you_want_finish_lesson),
            FinishLessonAction(this)

        )

    }
}
