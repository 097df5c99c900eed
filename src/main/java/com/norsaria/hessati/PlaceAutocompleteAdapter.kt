/*
 * Feeds an AutoCompleteTextView from the Places autocomplete API through its own Filter.
 * performFiltering queries on the filter's worker thread and returns frozen predictions.
 * publishResults, on the UI thread, swaps them into resultList and notifies. getCount, getItem and
 * getView all read resultList rather than ArrayAdapter's own storage, which stays empty. Picking a
 * row puts convertResultToString's full text into the field.
 */
package com.norsaria.hessati

import android.content.Context
import android.graphics.Typeface
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.compat.AutocompleteFilter
import com.google.android.libraries.places.compat.AutocompletePrediction
import com.google.android.libraries.places.compat.GeoDataClient
import java.util.concurrent.TimeUnit

/**
 * Address suggestions for an AutoCompleteTextView: each typed text is sent to the Places
 * autocomplete service (limited to bounds and filter) and the predictions become the rows, the
 * place name in bold above the rest of the address. getItem(position).placeId identifies the
 * chosen place.
 */
class PlaceAutocompleteAdapter(
    context: Context,
    private val geoDataClient: GeoDataClient,
    private val bounds: LatLngBounds?,
    private val placeFilter: AutocompleteFilter
) : ArrayAdapter<AutocompletePrediction>(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1),
    Filterable {

    /**
     * Replaced only in publishResults, on the UI thread, so the row methods never see a half-built
     * list.
     */
    private var resultList: List<AutocompletePrediction> = listOf()
    /**
     * One span object is reused for both texts; the Places getters apply it only to the parts that
     * match the typed query.
     */
    private val boldStyle = StyleSpan(Typeface.BOLD)

    override fun getCount(): Int = resultList.size

    /**
     * getOrNull gives null for a position outside the current list instead of throwing.
     */
    override fun getItem(position: Int): AutocompletePrediction? = resultList.getOrNull(position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // super.getView inflates or recycles the two-line row; both lines are then overwritten
        // with styled text.
        val row = super.getView(position, convertView, parent)
        getItem(position)?.let { item ->
            row.findViewById<TextView>(android.R.id.text1).text = item.getPrimaryText(boldStyle)
            row.findViewById<TextView>(android.R.id.text2).text = item.getSecondaryText(boldStyle)
        }
        return row
    }

    override fun getFilter(): Filter = object : Filter() {
        // Runs on the filter's worker thread, so waiting for the task does not block the UI.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // Null or empty text skips the network call and yields an empty result with count 0.
            val predictions = if (constraint.isNullOrEmpty()) listOf() else getAutocomplete(constraint)
            results.values = predictions
            results.count = predictions.size
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results != null && results.count > 0) {
                resultList = results.values as List<AutocompletePrediction>
                notifyDataSetChanged()
            } else {
                // No text or no answer: keep nothing, so the drop-down closes.
                resultList = listOf()
                notifyDataSetInvalidated()
            }
        }

        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as? AutocompletePrediction)?.getFullText(null) ?: super.convertResultToString(resultValue)
    }

    /**
     * Asks for the predictions of the given text and waits up to 60 s. The buffer is frozen into
     * plain objects and released; a failed query gives an empty list.
     */
    private fun getAutocomplete(constraint: CharSequence): List<AutocompletePrediction> {
        return try {
            val task = geoDataClient.getAutocompletePredictions(constraint.toString(), bounds, placeFilter)
            // A task already answered is read at once (await refuses a filter run on the main thread).
            val buffer = if (task.isComplete) task.result!! else Tasks.await(task, 60, TimeUnit.SECONDS)
            // Each entry is frozen before release, because buffer entries are not to be used once
            // the buffer is released.
            val predictions = (0 until buffer.count).map { buffer.get(it).freeze() }
            buffer.release()
            predictions
        } catch (e: Exception) {
            Log.e("PlaceAutocomplete", "Error getting autocomplete predictions: $e")
            listOf()
        }
    }
}
