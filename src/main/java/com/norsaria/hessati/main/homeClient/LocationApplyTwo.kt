package com.norsaria.hessati.main.homeClient

class LocationApplyTwo(private val clickListener: LocationClickTwo):()->Unit {
  override fun invoke() {
    // The deferred action that LocationClickTwo hands to checkPopPermission.
    clickListener.fragment.applyIfLocationEnabled()

  }
}
