package com.norsaria.hessati.main.homeClient

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.compat.Place
import com.google.android.libraries.places.compat.PlaceBufferResponse
import com.norsaria.hessati.utils.hideKeyboard

class PlaceCompleteListener(private val itemClick: PlaceItemClickListener):OnCompleteListener<PlaceBufferResponse> {
    override fun onComplete(task: Task<PlaceBufferResponse>) {
        // Takes the first place in the buffer. A failed lookup or an empty buffer gives no place,
        // and with no place or latLng both coordinates stay null.
        val place:Place? = if (task.isSuccessful && (task.result?.count ?: 0) > 0) task.result?.get(0) else null
       itemClick. fragment.model?.latitude= place?.latLng?.latitude?.toString()
       itemClick. fragment.model?.longitude= place?.latLng?.longitude?.toString()
       itemClick. fragment.mainActivity.hideKeyboard()
    }
}
