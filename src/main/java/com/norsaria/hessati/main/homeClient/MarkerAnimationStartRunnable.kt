/*
 * Reads the shared reference only when run fires, so its target may be swapped or cleared
 * beforehand.
 */
package com.norsaria.hessati.main.homeClient

import kotlin.jvm.internal.Ref

class MarkerAnimationStartRunnable(
    private val runnable: Ref.ObjectRef<Runnable?>
) : Runnable {
    override fun run() {
        // Runs whatever runnable the reference holds at fire time, or nothing.
        runnable.element?.run()
    }
}
