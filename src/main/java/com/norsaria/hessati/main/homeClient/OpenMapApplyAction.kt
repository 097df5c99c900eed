/*
 * Function object that keeps its click listener and reaches MainFragment through it only when
 * invoked.
 */
package com.norsaria.hessati.main.homeClient

class OpenMapApplyAction(private val clickListener: OpenMapClickListener):()->Unit {
  override fun invoke() {
    // The deferred action that OpenMapClickListener hands to checkPopPermission.
    clickListener.fragment.applyIfLocationEnabled()
  }
}
