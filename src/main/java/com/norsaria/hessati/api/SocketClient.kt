/*
 * Keeps one Socket.IO connection shared by every instance and turns server events into callbacks,
 * broadcasts and replies. Constructing a SocketClient reads the local user, builds the shared
 * socket if needed, attaches handlers and connects, then reports through result. On a disconnect
 * or a reconnect attempt the handlers are removed, the shared socket is dropped and, after a DNS
 * check, a new SocketClient builds a fresh one. index_listen and index_listen_delete attach to
 * whatever socket is current, so they must be called after construction and again after each
 * rebuild.
 */
package com.norsaria.hessati.api

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.norsaria.hessati.EventsBroadcastReceiver
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.MoveResponse
import com.norsaria.hessati.api.model.NodeOrder
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.db.LocalUser
import io.socket.client.IO
import io.socket.client.Socket
import java.net.InetAddress

class SocketClient(
    val context: Context,
    val result: ((result: Boolean, socket: SocketClient) -> Unit)? = null
) {
    /**
     * Read once in init, so provider_notify_user sends this snapshot and never sees later changes
     * to the stored user.
     */
    private var user: LocalUser? = null

    companion object {
        /**
         * Shared by all instances; disconnect sets it to null so the next getInstance call builds
         * a new socket.
         */
        var mSocket: Socket? = null
    }

    init {
        user = DatabaseHelper(context).getLocalUser()
        val mSocket = getInstance()
        if (mSocket != null) {
            // Handlers are attached only to a socket that is not yet connected. An already
            // connected socket keeps the handlers of the instance that connected it, and those
            // handlers call that instance's result.
            if (!mSocket.connected()) {
                mSocket.on(Socket.EVENT_CONNECT) { args: Array<Any> ->
                    Log.i("Hessati: ", "EVENT_CONNECT")
                    // result can fire more than once per connection, here and again on the first
                    // store_status event, and it is only ever passed true.
                    result?.invoke(true, this@SocketClient)
                }
                    .once("store_status") { args: Array<Any> ->
                        Log.i("Hessati:", "store_status :" + Gson().toJson(args))
                        result?.invoke(true, this@SocketClient)
                    }
                    .on("ping1") { args: Array<Any> ->
                        Log.i("Hessati result : ", "ping1")
                        SocketClient.mSocket?.emit("pong1")
                    }
                    .on(Socket.EVENT_RECONNECT_ATTEMPT) {
                        // disconnect drops the shared socket, so the SocketClient built below
                        // creates a fresh one with the same context and result.
                        disconnect()
                        Log.i("Hessati result : ", "EVENT_RECONNECT_ATTEMPT")
                        isInternetAvailable {
                            SocketClient(context, result)
                        }
                    }
                    .on(Socket.EVENT_DISCONNECT) {
                        disconnect()
                        isInternetAvailable {
                            SocketClient(context, result)
                        }
                        Log.i("Hessati result : ", "EVENT_DISCONNECT" + it[0])
                    }
                    .on(Socket.EVENT_CONNECT_ERROR) {
                        Log.e("Hessati error : ", Gson().toJson(it))
                    }
                    .on("order_finished") {
                        // A finished order, a provider approval and an offer approval all answer
                        // the server with the user's details.
                        provider_notify_user()
                    }.on("provider_approved") {
                        provider_notify_user()
                    }.on("no_teachers_available") {
                        val intent: Intent
                        if (it.isNotEmpty()) {
                            // The first argument is parsed as a NodeOrder. If it has no id, the
                            // broadcast carries the text "null".
                            val response = Gson().fromJson(it[0].toString(), NodeOrder::class.java)
                            Log.i("Hessati", response?.id.toString())
                            if (context != null) {
                                intent = Intent(context, EventsBroadcastReceiver::class.java)
                                intent.action = "no_provider_in_your_place"
                                intent.putExtra("data", response?.id.toString())
                                context.sendBroadcast(intent)
                            }
                        }
                    }.on("offer_approved") {
                        provider_notify_user()
                    }.on("receiving_notification") {
                        if (it.size >= 0) {
                            if (context != null) {
                                val intent = Intent(context, EventsBroadcastReceiver::class.java)
                                intent.action = "update_screen"
                                intent.putExtra("data", "")
                                context.sendBroadcast(intent)
                            }
                        }
                    }
                mSocket.connect()
            } else {
                result?.invoke(true, this@SocketClient)
            }
        }
    }

    /**
     * Listeners are removed before disconnecting, so the disconnect event this call raises does
     * not re-enter the EVENT_DISCONNECT handler and trigger another rebuild.
     */
    fun disconnect() {
        mSocket?.off(Socket.EVENT_CONNECT)
        mSocket?.off("index")
        mSocket?.off("ping1")
        mSocket?.off("order_finished")
        mSocket?.off("receiving_notification")
        mSocket?.off("offer_approved")
        mSocket?.off("no_teachers_available")
        mSocket?.off("provider_approved")
        mSocket?.off(Socket.EVENT_RECONNECT_ATTEMPT)
        mSocket?.off(Socket.EVENT_DISCONNECT)
        mSocket?.off(Socket.EVENT_CONNECT_ERROR)
        mSocket?.disconnect()
        mSocket = null
    }

    fun index_listen(notify: (Array<MoveResponse>) -> Unit) {
        // Removing first leaves one "index" listener, so a repeated call replaces the earlier
        // notify. Nothing is registered while no shared socket exists.
        mSocket?.off("index")
        mSocket?.on("index") { args ->
            val response = Gson().fromJson(args[0].toString(), Array<MoveResponse>::class.java)
            Log.i("indexEventTriggered", "index :" + Gson().toJson(args))
            Log.i(
                "indexEventTriggered",
                "-----------------------------------------------------------------------------"
            )
            notify(response)
        }
    }

    fun index_listen_delete(notify: (MoveResponse) -> Unit) {
        // Same replace-then-register pattern as index_listen, but the first argument is a single
        // MoveResponse object.
        mSocket?.off("service_provider_disconnected")
        mSocket?.on("service_provider_disconnected") { args ->
            val response = Gson().fromJson(args[0].toString(), MoveResponse::class.java)
            Log.i("Hessati result : ", "service_provider_disconnected :" + Gson().toJson(args))
            notify(response)
        }
    }

    fun provider_notify_user() {
        // Each value is written as an escaped JSON string literal
        fun quoted(value: Any?) = Gson().toJson(value.toString())
        // Every field is sent as a JSON string. For example, a null id becomes the string "null"
        // rather than JSON null, and a quote inside a name is escaped.
        mSocket?.emit(
            "send_user_info",
            "{\"user_id\":${quoted(user?.id)},\"user_type\":${quoted(user?.type)},\"latitude\":${quoted(user?.latLocation)}," +
                    "\"longitude\":${quoted(user?.longLocation)},\"token\":${quoted(user?.token)},\"name\":${quoted(user?.name)}," +
                    "\"email\":${quoted(user?.email)},\"phone\":${quoted(user?.phone)}" +
                    ",\"gender\":${quoted(user?.gender)},\"image\":${quoted(user?.image)}}"
        )
    }

    private fun getInstance(): Socket? {
        if (mSocket == null) {
            val opts = IO.Options()
            // Connection timeout in milliseconds, applied only when a new socket is built.
            opts.timeout = 3000
            mSocket = IO.socket(BaseApi.socketUrl, opts)
        }
        return mSocket
    }

    // Runs funResult only when a DNS lookup succeeds
    fun isInternetAvailable(funResult: () -> Unit) {
        // The lookup blocks the calling thread. If it throws, the exception is swallowed and
        // funResult does not run, so no new client is built.
        try {
            if (!InetAddress.getByName("google.com").equals("")) {
                funResult()
            }
        } catch (e: Exception) {
        }
    }

}
