package com.norsaria.hessati.main.homeClient

class SelectLocationApplyAction(private val clickListener: SelectLocationClickListener):()->Unit {
  override fun invoke() {
    // The deferred action that SelectLocationClickListener hands to checkPopPermission.
    clickListener.fragment.applyIfLocationEnabled()

  }
}
