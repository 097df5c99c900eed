/*
 * Listens for network broadcasts and, on each one, opens a new socket connection for the client
 * home map. Once connected, it stores the socket on the fragment and registers a listener for
 * teacher position lists and one for teacher removals, then sends provider_notify_user. Position
 * lists update the arriving teacher's tracking when the shared current order says the teacher is
 * on the way. Each teacher in a list is then matched against the fragment's teacher list and
 * markers by user id, which is also each marker's title.
 */
package com.norsaria.hessati.main.homeClient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.norsaria.hessati.api.SocketClient
import com.norsaria.hessati.main.homeClient.MainFragment.Companion.myCurrentOrder
import com.norsaria.hessati.main.homeClient.MainFragment.Companion.pickedOfferCanceled
import com.norsaria.hessati.main.homeClient.MainFragment.Companion.teacherOfferPicked

class NetworkStateReceiver(private val fragment: MainFragment) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("mNetworkStateReceiver", "onReceive ran")
        // The callback gets a connection flag and a socket; nothing is registered when the
        // connection fails.
        SocketClient(fragment.mainActivity) { connected, socket ->
            if (connected) {
                fragment.mSocket = socket
                fragment.mSocket?.index_listen { teachers ->
                    if (myCurrentOrder?.status == "TEACHER_IS_ON_HIS_WAY") {
                        // The first teacher in the list is taken as the one coming to the user; a
                        // null coordinate falls back to 0.0.
                        if (teachers.isNotEmpty()) {
                            fragment.comingTeacherCurrentLocation = LatLng(
                                teachers[0].latitude?.toDouble() ?: 0.0,
                                teachers[0].longitude?.toDouble() ?: 0.0
                            )
                            // teacher_arrived is compared as the string "0"; only then is the
                            // remaining travel time recalculated.
                            if (myCurrentOrder?.teacher_arrived == "0") {
                                fragment.calcTimeByDirection(fragment.comingTeacherCurrentLocation)
                            }
                            // Unless the picked offer was cancelled, the offer is marked as picked
                            // and the camera follows the coming teacher.
                            if (pickedOfferCanceled.not()) {
                                teacherOfferPicked = true
                                fragment.moveCameraToLocation(fragment.comingTeacherCurrentLocation)
                            }
                        }
                    }
                    for (teacher in teachers) {
                        // When the fragment has no teachers yet, every incoming teacher is added
                        // directly; otherwise each one is reconciled on the UI thread.
                        if (fragment.teachers.size > 0) {
                            fragment.mainActivity.runOnUiThread {
                                val t = fragment.teachers.firstOrNull { it.user_id == teacher.user_id }
                                // The stored teacher's marker is found by comparing its title with
                                // the user id as text, and is shown again.
                                fragment.mMarkers.firstOrNull { it?.title == t?.user_id.toString() }?.isVisible =
                                    true
                                if (t != null) {
                                    // A marker is moved only when a coordinate differs, for
                                    // example a stored latitude 31.95 against an incoming 31.96.
                                    if (t.latitude != teacher.latitude || t.longitude != teacher.longitude) {
                                        val marker =
                                            fragment.mMarkers.firstOrNull { it?.title == t.user_id.toString() }
                                        fragment.moveTeacher(
                                            marker, LatLng(
                                                teacher.latitude?.toDouble() ?: 0.0, teacher.longitude?.toDouble()
                                                    ?: 0.0
                                            )
                                        )
                                        fragment.comingTeacherCurrentLocation = LatLng(
                                            teacher.latitude?.toDouble() ?: 0.0,
                                            teacher.longitude?.toDouble() ?: 0.0
                                        )
                                        // This return leaves only this teacher's UI block; the
                                        // loop over the other teachers goes on.
                                        return@runOnUiThread
                                    }
                                } else {
                                    // An unknown teacher is appended and gets a new marker titled
                                    // with its user id, or an empty title when the id is null.
                                    fragment.teachers.add(teacher)
                                    fragment.addTeacher(
                                        teacher.user_id?.toString()
                                            ?: "", LatLng(
                                            teacher.latitude?.toDouble() ?: 0.0,
                                            teacher.longitude?.toDouble() ?: 0.0
                                        ), teacher.image ?: ""
                                    )
                                }
                            }
                        } else {
                            fragment.teachers.add(teacher)
                            fragment.addTeacher(
                                teacher.user_id?.toString()
                                    ?: "", LatLng(
                                    teacher.latitude?.toDouble() ?: 0.0,
                                    teacher.longitude?.toDouble() ?: 0.0
                                ), teacher.image ?: ""
                            )
                        }
                    }
                }

                fragment.mSocket?.index_listen_delete { teacher ->
                    if (fragment.teachers.size > 0) {
                        fragment.mainActivity.runOnUiThread {
                            // A removal looks up the stored teacher with the same id; when none
                            // matches, removeTeacher is called with an empty string.
                            val t = fragment.teachers.firstOrNull { it.user_id == teacher.user_id }
                            fragment.removeTeacher(t?.user_id?.toString() ?: "")
                        }
                    }
                }

                fragment.mSocket?.provider_notify_user()
            }
        }
    }

}
