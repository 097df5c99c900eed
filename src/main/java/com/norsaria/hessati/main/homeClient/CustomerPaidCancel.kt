/*
 * A function object whose invoke does nothing, so calling it has no effect.
 */
package com.norsaria.hessati.main.homeClient

object CustomerPaidCancel:()->Unit {
  override fun invoke() {
  }
}
