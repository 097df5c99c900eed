@file:JvmName("LocationUtilKt")

package com.norsaria.hessati.utils

import android.app.Activity
import com.google.android.gms.maps.model.LatLng
import com.norsaria.hessati.R
import com.norsaria.hessati.api.basic.BaseApi

/**
 * Builds the same Directions JSON endpoint as LocationUtil.prepareUrl, but adds sensor=false and
 * no mode. Coordinates go in unencoded, with '.' decimals.
 */
fun Activity.getUrl(origin: LatLng, dest: LatLng): String {
    // Origin of route
    val str_origin = "origin=" + origin.latitude + "," + origin.longitude
    // Destination of route
    val str_dest = "destination=" + dest.latitude + "," + dest.longitude
    // Key
    val key = "key=" + resources.getString(R.string.googleApiKey)
    // Building the parameters to the web service
    val parameters = "$str_origin&$str_dest&sensor=false&$key"
    // Output format
    val output = "json"
    // Building the url to the web service
    return "${BaseApi.directionsUrl}$output?$parameters"
}

@JvmName("getUrlFor")
fun getUrl(activity: Activity, origin: LatLng, dest: LatLng): String = activity.getUrl(origin, dest)
