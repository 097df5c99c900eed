package com.norsaria.hessati.main.homeClient

class LocationApplyOne(private val clickListener: LocationClickOne):()->Unit {
  override fun invoke() {
    // The deferred action that LocationClickOne hands to checkPopPermission.
    clickListener.fragment.applyIfLocationEnabled()
  }
}
