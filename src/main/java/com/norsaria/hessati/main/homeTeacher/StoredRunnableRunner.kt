/*
 * Runs whatever Runnable the shared reference holds at call time, and does nothing if it is null.
 */
package com.norsaria.hessati.main.homeTeacher

import kotlin.jvm.internal.Ref

internal class StoredRunnableRunner(
    private val runnable: Ref.ObjectRef<Runnable?>
) : Runnable {

    override fun run() {
        runnable.element?.run()
    }

}
