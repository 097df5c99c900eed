/*
 * Used as a plain converter. parse walks the routes, legs and steps of the JSON and flattens each
 * route's step polylines into one point list through decodePoly, which keeps no state between
 * calls. Coordinates leave as strings inside maps, so callers must parse them back into numbers.
 */
package com.norsaria.hessati.utils

import org.json.JSONObject

/**
 * Turns a Google Directions JSON answer into one list of points per route. Every point is a map
 * with the keys "lat" and "lng"; the points of all steps of all legs are decoded from their
 * encoded polylines, in order.
 */
class DataParser {

    fun parse(jObject: JSONObject): List<List<HashMap<String, String>>> {
        val routes = ArrayList<List<HashMap<String, String>>>()
        // If any of the "routes", "legs", "steps", "polyline" or "points" keys is missing, the
        // org.json getters throw JSONException out of parse.
        val jRoutes = jObject.getJSONArray("routes")
        for (i in 0 until jRoutes.length()) {
            val path = ArrayList<HashMap<String, String>>()
            val jLegs = jRoutes.getJSONObject(i).getJSONArray("legs")
            for (j in 0 until jLegs.length()) {
                val jSteps = jLegs.getJSONObject(j).getJSONArray("steps")
                for (k in 0 until jSteps.length()) {
                    val polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points")
                    // Steps follow one another along the route, so appending their points in order
                    // yields one continuous line for the route.
                    for (point in decodePoly(polyline)) {
                        path.add(hashMapOf("lat" to point.first.toString(), "lng" to point.second.toString()))
                    }
                }
            }
            routes.add(path)
        }
        return routes
    }

    /**
     * Decodes Google's encoded polyline format: each coordinate is a zig-zag encoded delta in
     * 1e-5 degrees, written in 5-bit chunks offset by 63, the 0x20 bit marking that more follow.
     */
    private fun decodePoly(encoded: String): List<Pair<Double, Double>> {
        val poly = ArrayList<Pair<Double, Double>>()
        // lat and lng hold running sums in units of 1e-5 degrees, because each encoded pair is a
        // difference from the previous point.
        var index = 0
        var lat = 0
        var lng = 0
        while (index < encoded.length) {
            var shift = 0
            var result = 0
            var b: Int
            do {
                // Subtracting 63 undoes the printable offset. A value of 0x20 or more has the
                // continuation bit set, so the loop reads another chunk.
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit carries the sign. For example, 'A' (65) gives 2, which is even, so the
            // delta is +1. '@' (64) gives 1, which is odd, so the delta is (0).inv() = -1. '?'
            // (63) gives a delta of 0.
            lat += if (result and 1 != 0) (result shr 1).inv() else result shr 1
            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            lng += if (result and 1 != 0) (result shr 1).inv() else result shr 1
            // Dividing by 1E5 turns the integer sums back into degrees: 3850000 becomes 38.5.
            poly.add(Pair(lat / 1E5, lng / 1E5))
        }
        return poly
    }
}
