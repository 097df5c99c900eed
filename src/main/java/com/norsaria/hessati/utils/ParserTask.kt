/*
 * Parses a route JSON string on a background thread and draws the result on the given map as a
 * black polyline of width 10. doInBackground hands the first argument to DataParser and returns
 * null on any parse error, and onPostExecute, on the main thread, turns each route's lat/lng
 * strings into LatLng points. Only the last route is drawn, and it is kept in
 * LocationUtil.shortestPathPolyline so the earlier line is removed first.
 */
package com.norsaria.hessati.utils

import android.app.Activity
import android.os.AsyncTask
import android.util.Log

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions

import org.json.JSONObject

import java.util.ArrayList
import java.util.HashMap

class ParserTask(val activity: Activity, val mMap: GoogleMap) :
    AsyncTask<String, Int, List<List<HashMap<String, String>>>>() {


    /**
     * Only jsonData[0] is read; an empty argument list throws inside the try and yields null.
     */
    override fun doInBackground(vararg jsonData: String): List<List<HashMap<String, String>>>? {


        var routes: List<List<HashMap<String, String>>>? = null

        try {
            val jsonObject = JSONObject(jsonData[0])
            Log.d("ParserTask", jsonData[0])
            val parser = DataParser()
            Log.d("ParserTask", parser.toString())
            routes = parser.parse(jsonObject)
            Log.d("ParserTask", "Executing routes")
            Log.d("ParserTask", routes?.toString())
        } catch (e: Exception) {
            Log.d("ParserTask", e.toString())
            e.printStackTrace()
        }

        return routes
    }

    override fun onPostExecute(result: List<List<HashMap<String, String>>>?) {

        if (result != null) {
            try {

                var points: ArrayList<LatLng>? = null
                var lineOptions: PolylineOptions? = null

                // points and lineOptions are rebuilt for each route, so after the loop they hold
                // only the last one; an empty result leaves lineOptions null.
                for (i in result.indices) {
                    points = ArrayList()
                    lineOptions = PolylineOptions()

                    val path = result[i]



                    for (j in path.indices) {


                        val point = path[j]

                        val lat = (point["lat"] ?: "").toDouble()
                        val lng = (point["lng"] ?: "").toDouble()
                        points.add(LatLng(lat, lng))
                    }

                    lineOptions.addAll(points)
                    lineOptions.width(10f)
                    lineOptions.color(activity.resources.getColor(android.R.color.black))

                    Log.d("onPostExecute", "onPostExecute lineoptions decoded")

                }

                // Drawing the last route's polyline in the Google Map
                if (lineOptions != null) {
                    // Removes the line drawn by an earlier run so only one route line stays on the
                    // map.
                    LocationUtil.shortestPathPolyline?.remove()

                    LocationUtil.shortestPathPolyline = mMap.addPolyline(lineOptions)


                } else {
                    Log.d("onPostExecute", "without Polylines drawn")
                }

            } catch (t: Throwable) {

            }

        }


    }
}
