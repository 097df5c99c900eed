/*
 * Runs as a one-shot AsyncTask. execute takes the URL, doInBackground downloads it through
 * LocationUtil on a worker thread, and onPostExecute, on the main thread, starts a ParserTask with
 * the same activity and map.
 */
package com.norsaria.hessati.utils

import android.app.Activity
import android.os.AsyncTask
import android.util.Log

import com.google.android.gms.maps.GoogleMap

/**
 * Downloads the Directions JSON of the given URL off the main thread, then hands it to ParserTask,
 * which draws the route on the map.
 */
class FetchUrl(val activity: Activity, val mMap: GoogleMap) : AsyncTask<String, Void, String>() {

    override fun doInBackground(vararg url: String): String {
        var data = ""
        try {
            // Only the first URL is used. Any exception is logged and leaves data empty.
            data = LocationUtil.downloadUrl(url[0])
            Log.d("FetchUrl", "Background task data $data")
        } catch (e: Exception) {
            Log.d("FetchUrl", e.toString())
        }
        return data
    }

    override fun onPostExecute(result: String) {
        super.onPostExecute(result)
        // An empty answer (failed download) has no routes to draw.
        if (result.isNotEmpty())
            ParserTask(activity, mMap).execute(result)
    }
}
