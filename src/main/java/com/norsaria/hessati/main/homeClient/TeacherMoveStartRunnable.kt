/*
 * Indirection over a Kotlin Ref box, so the target runnable can change after this wrapper is
 * posted.
 */
package com.norsaria.hessati.main.homeClient

import kotlin.jvm.internal.Ref

class TeacherMoveStartRunnable(
    private val runnable: Ref.ObjectRef<Runnable?>
) : Runnable {
    override fun run() {
        // Delegates to the reference's current runnable when fired; skipped if null.
        runnable.element?.run()
    }
}
