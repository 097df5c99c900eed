/*
 * Ends the lesson on the fragment when invoked as the finish-lesson dialog action.
 */
package com.norsaria.hessati.main.homeTeacher

internal class FinishLessonAction(private val listener: FinishLessonClickListener) : Function0<Unit> {
    override fun invoke() {

        listener.fragment.endLesson()
    }
}
