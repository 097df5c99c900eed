/*
 * Asks the user to confirm in a dialog tied to the start_lesson layout, and starts the lesson only
 * after confirmation.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View
import android.widget.LinearLayout
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.confirmationDialog

class StartLessonClickListener(val mainFragment: MainFragment) : View.OnClickListener{
    override fun onClick(view: View?) {
        // requireView throws if the fragment has no view when this click arrives.
        confirmationDialog(mainFragment.mainActivity, mainFragment.requireView().findViewById<LinearLayout>(R.id.start_lesson),mainFragment.resources.getString(
            R.string.start_lesson
        ),mainFragment.resources.getString(R.string.do_you_want_start_lesson)){
            mainFragment.startLesson()
        }
    }

}
