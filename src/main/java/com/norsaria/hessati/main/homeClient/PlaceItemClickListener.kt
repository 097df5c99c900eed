/*
 * When a suggestion is picked, stores its full text as the model's address and asks the Places geo
 * data client for that place by id; PlaceCompleteListener then fills in the coordinates.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View
import android.widget.AdapterView
import com.google.android.libraries.places.compat.Places
import com.norsaria.hessati.PlaceAutocompleteAdapter

class PlaceItemClickListener(val fragment: MainFragment,private val mAdapter: PlaceAutocompleteAdapter?):AdapterView.OnItemClickListener {
  override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // Coordinates are cleared first so a previous pick's values don't remain while the lookup runs
    // or if it yields no place.
    fragment.model?.latitude=null
    fragment.model?.longitude=null
    val item = mAdapter?.getItem(position)
    // The order's address is the picked place, as the search box now shows it.
    fragment.model?.address = item?.getFullText(null)?.toString()
    val placeId = item?.placeId
    val placeClient=Places.getGeoDataClient( fragment.mainActivity ,null)
    placeClient.getPlaceById(placeId!!).addOnCompleteListener(PlaceCompleteListener(this))
  }
}
