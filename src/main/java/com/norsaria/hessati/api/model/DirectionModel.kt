/*
 * Every level is nullable, so an answer missing routes, legs or a duration still parses; readers
 * must check each step.
 */
package com.norsaria.hessati.api.model

/**
 * The part of a Google Directions JSON answer the app reads: the duration of each leg of each
 * route, in seconds.
 */
data class DirectionModel(
    val routes: List<Route>?
) {
    data class Route(
        val legs: List<Leg>?
    )

    data class Leg(
        val duration: Duration?
    )

    data class Duration(
        val value: Int?
    )
}
