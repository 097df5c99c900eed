/*
 * An RxJava Action whose run does nothing when called.
 */
package com.norsaria.hessati.main.homeTeacher

import io.reactivex.functions.Action

object HomeActivityNavigationAction : Action {
  override fun run() {

  }
}
