package com.norsaria.hessati.main.homeClient

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.compat.Place
import com.google.android.libraries.places.compat.PlaceBufferResponse
import com.norsaria.hessati.utils.hideKeyboard

class PlaceCompleteListener(private val itemClick: PlaceItemClickListener):OnCompleteListener<PlaceBufferResponse> {
    override fun onComplete(task: Task<PlaceBufferResponse>) {
        // Takes the first place in the buffer. With no place or latLng, both coordinates become
        // the string "null", not a null value.
        val place:Place? = task.result?.get(0)
       itemClick. fragment.model?.latitude= place?.latLng?.latitude.toString()
       itemClick. fragment.model?.longitude= place?.latLng?.longitude.toString()
       itemClick. fragment.mainActivity.hideKeyboard()
    }
}
