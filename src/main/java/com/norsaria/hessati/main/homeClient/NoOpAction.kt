/*
 * Rx Action whose run does nothing, for callbacks that need no completion work.
 */
package com.norsaria.hessati.main.homeClient

import io.reactivex.functions.Action

internal object NoOpAction : Action {
    override fun run() {}
}
