/*
 * Keeps one process-wide socket.io connection in the companion's mSocket and maps its server
 * events to local actions. Building an instance creates the client through getInstance if none
 * exists. If that client is not connected yet, it clears older listeners, registers the handlers
 * and then connects. On connect, and after most order events, handlers call sendLocation, which
 * reloads the stored user and emits send_user_info. Order events also become notifications and
 * broadcasts to EventsBroadcastReceiver with the actions create, cancel or update_screen. The
 * disconnect, reconnect-attempt and connect-error handlers drop the shared client and build a new
 * Socket, which brings a fresh client, listener set and connection.
 */
package com.norsaria.hessati.api

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.norsaria.hessati.EventsBroadcastReceiver
import com.norsaria.hessati.R
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.NodeOrder
import com.norsaria.hessati.api.model.OrderModel
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.db.LocalUser
import com.norsaria.hessati.main.homeTeacher.HomeActivity
import com.norsaria.hessati.splash.SplashActivity
import com.norsaria.hessati.utils.NorsariaConfigUtil
import com.norsaria.hessati.utils.NotificationUtil
import com.norsaria.hessati.utils.getLatestOrderId
import com.norsaria.hessati.utils.getLocalizedString
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.putLatestOrderId
import com.orhanobut.hawk.Hawk

import io.socket.client.IO
import io.socket.emitter.Emitter

import java.net.InetAddress
import java.util.UUID

/**
 * Every handler registered in init captures this context, so it stays referenced for as long as
 * the shared client keeps those listeners.
 */
class Socket(val context: Context) {


    /**
     * Read once at construction and used by the connect handler; sendLocation and
     * provider_notify_user reload it from the database before using it.
     */
    private var localUser: LocalUser? = DatabaseHelper.getHelper(context).getLocalUser()


    init {
        getInstance()?.let { mSocket: io.socket.client.Socket ->
            Log.i("Hessati result : ", "socket connection state : " + mSocket.connected().toString())

            // Only an unconnected client gets handlers. A client that is already connected keeps
            // the handlers of whichever instance connected it, so building more instances adds no
            // second copy of the listeners.
            if (!mSocket.connected()) {
                // off drops every listener for that event, so a reused client that was never
                // connected does not stack old and new handlers for these names.
                mSocket.off("connect")
                mSocket.off("disconnect")
                mSocket.off("connect_error")
                mSocket.off("store_status")
                mSocket.off("receiving_offers")
                mSocket.off("offer_approved")
                mSocket.off("ping1")
                Log.i("Hessati result : ", "socket not connected")

                mSocket
                    .on(io.socket.client.Socket.EVENT_CONNECT,
                        Emitter.Listener {


                            Log.i("Hessati result : ", "connected")
                            sendLocation()
                            Log.i("Hessati result : ", "location")

                            // Used only for logging; it stays null when no local user was stored.
                            val data = localUser?.let { "${it.id} ${it.type}" }
                            Log.i("Hessati result : ", data ?: "no location")

                        })
                    .on("store_status",
                        Emitter.Listener {
                            val data = Gson().toJson(it)
                            Log.i("Hessati", "result_store_client_info")

                            Log.i("Hessati", data)
                            // The first argument is tested by substring in the order "0", "2",
                            // "3". A payload such as "30" therefore goes to code 0, and a payload
                            // with none of these digits triggers nothing.
                            if (it[0].toString().contains("0")) {
                                Log.i("Hessati result : ", "0")
                                NorsariaConfigUtil.checkSocketMessage(context, 0)
                            } else if (it[0].toString().contains("2")) {
                                Log.i("Hessati result : ", "2")
                                NorsariaConfigUtil.checkSocketMessage(context, 2)
                            } else if (it[0].toString().contains("3")) {
                                Log.i("Hessati result : ", "connected")
                                NorsariaConfigUtil.checkSocketMessage(context, 3)

                            }
                        })
                    .on("ping1",
                        Emitter.Listener {
                            Log.i("Hessati result : ", "ping1")

                            // Replies on the shared client; if mSocket has been cleared by then,
                            // the pong is skipped.
                            Socket.mSocket?.emit("pong1")
                        }).on("reconnect_attempt", Emitter.Listener {
                        // Rebuild cycle: disconnect clears mSocket, so the new Socket goes through
                        // getInstance, gets a fresh client with its own handlers and connects it.
                        // The new Socket is built only when isInternetAvailable runs its callback.
                        disconnect()
                        isInternetAvailable { Socket(context) }
                        Log.i("Hessati result : ", "EVENT_RECONNECT_ATTEMPT")

                    }).on(io.socket.client.Socket.EVENT_DISCONNECT, Emitter.Listener {
                        disconnect()
                        isInternetAvailable { Socket(context) }
                        Log.i("Hessati result : ", "EVENT_DISCONNECT")
                    })
                    .on(io.socket.client.Socket.EVENT_CONNECT_ERROR,
                        Emitter.Listener {
                            Log.e("Hessati result : ", Gson().toJson(it))

                            disconnect()
                            isInternetAvailable { Socket(context) }
                        })
                    .on("receiving_offers",
                        Emitter.Listener { args ->

                            val res = Gson().fromJson(args[0].toString(), NodeOrder::class.java)
                            // The payload is parsed as NodeOrder before anything else; a parse
                            // exception here escapes the listener, and the rest of the handler is
                            // skipped.
                            Log.i("Hessati result2", res.toString())
                            if (args.size >= 0) {
                                val data = args[0].toString()
                                Log.i("Hessati result : ", "provider_order_created : $data")

                                val orderModel = Gson().fromJson(data, NodeOrder::class.java)

                                // Duplicate guard: the stored id is compared as text with the
                                // incoming one. If the same order arrives twice, for example id 42
                                // then 42 again, the second copy creates no notification and no
                                // broadcast. The new id is saved before the notification is shown.
                                if (getLatestOrderId(context) != "${orderModel.id}") {
                                    putLatestOrderId(context, "${orderModel.id}")


                                    // isRepeated is true, so the notification is shown again with
                                    // the repeat option. The same payload is parsed again inside
                                    // showNotification, this time as OrderModel.
                                    showNotification(data, false, true)


                                    Log.i("Hessati result : ", "before notify")
                                    // The receiver gets the raw JSON text under "data" with the
                                    // action "create".
                                    context?.let {
                                        val intent =
                                            Intent(it, EventsBroadcastReceiver::class.java)
                                        intent.setAction("create")
                                        intent.putExtra("data", data)
                                        it.sendBroadcast(intent)
                                        Log.i("Hessati result : ", "notify")
                                    }
                                    Log.i("Hessati result : ", "after notify")
                                }

                            }


                            // Runs after every receiving_offers event, duplicates included, so the
                            // server receives the current position again.
                            sendLocation()
                        })
                    .on("offer_approved",
                        Emitter.Listener {
                            if (it.size >= 0) {
                                val data = it[0].toString()
                                try {
                                    if (data.isNotEmpty()) {
                                        val orderModel =
                                            Gson().fromJson(data, NodeOrder::class.java)
                                        // Clears the order's notification, using id 0 when the
                                        // order has no id. Parse errors are swallowed so the
                                        // cancel broadcast below is still sent.
                                        NotificationUtil.remove(context, orderModel.id ?: 0)
                                    }
                                } catch (e: Throwable) {

                                }

                                // "cancel" carries the raw payload even when it is empty or could
                                // not be parsed.
                                context?.let {
                                    val intent = Intent(it, EventsBroadcastReceiver::class.java)
                                    intent.setAction("cancel")
                                    intent.putExtra("data", data)
                                    it.sendBroadcast(intent)
                                }

                            }


                            sendLocation()

                        })


                    .on("order_finished",
                        Emitter.Listener {
                            // Unlike the other order handlers, this one reports the location
                            // before broadcasting the cancel.
                            sendLocation()
                            if (it.size >= 0) {
                                val data = it[0].toString()
                                context?.let {
                                    val intent = Intent(it, EventsBroadcastReceiver::class.java)
                                    intent.setAction("cancel")
                                    intent.putExtra("data", data)
                                    it.sendBroadcast(intent)
                                }

                            }
                        })
                    .on("receiving_notification",
                        io.socket.emitter.Emitter.Listener {
                            if (it.size >= 0) {
                                context?.let {
                                    val intent = Intent(it, EventsBroadcastReceiver::class.java)
                                    intent.setAction("update_screen")
                                    // Only the action is passed on; the event's payload is not
                                    // forwarded, and "data" is an empty string.
                                    intent.putExtra("data", "")
                                    it.sendBroadcast(intent)
                                }

                                sendLocation()

                            }

                        })
                // connect is called after all handlers are attached, so the EVENT_CONNECT handler
                // is in place when the connection comes up.
                mSocket.connect()
            } else {
                Log.i("Hessati result : ", "socket connected before")

            }
        }


    }

    /**
     * Reloads the local user each time, so profile or position changes go out on the next call. A
     * missing latitude or longitude is sent as 0.0. The JSON is built by string concatenation:
     * values go in raw, a null field becomes the text null in quotes, and options is placed
     * between brackets without quotes.
     */
    fun sendLocation() {
        localUser = DatabaseHelper.getHelper(context).getLocalUser()
        val loc = LatLng(localUser?.latLocation ?: 0.0, localUser?.longLocation ?: 0.0)
        val user = getUser()
        // Only the id and type: the stored user also holds the token and personal data
        Log.i("user", "${localUser?.id} ${localUser?.type}")
        // Only the coordinates are logged here.
        Log.i("loc", Gson().toJson(loc))

        // A stored token is required here; only its presence is logged
        val token: String = Hawk.get<String>("Token")!!
        Log.i("Token", if (token.isNotEmpty()) "present" else "empty")
        // Log copy of the payload without the token and personal fields.
        Log.i("Data Send",
            "{" +
                    "\"user_id\":\"${localUser?.id}\"," +
                    "\"user_type\":\"${localUser?.type}\"," +

                    "\"gender\":\"${localUser?.gender}\"," +
                    "\"latitude\":\"${loc.latitude}\"," +
                    "\"longitude\":\"${loc.longitude}\"," +
                    "\"token\":\"***\"," +
                    "\"options\":[${localUser?.options}]" + "}")


        // Emits nothing while mSocket is null, for example between a disconnect and the next
        // instance. Rating comes from getUser, not from the database user.
        mSocket
            ?.emit(
                "send_user_info",
                "{" +
                        "\"user_id\":\"${localUser?.id}\"," +
                        "\"user_type\":\"${localUser?.type}\"," +
                        "\"rating\":\"${user?.rating}\"," +
                        "\"latitude\":\"${loc.latitude}\"," +
                        "\"longitude\":\"${loc.longitude}\"," +
                        "\"token\":\"${localUser?.token}\"," +
                        "\"email\":\"${localUser?.email}\"," +
                        "\"name\":\"${localUser?.name}\"," +
                        "\"phone\":\"${localUser?.phone}\"," +
                        "\"gender\":\"${localUser?.gender}\"," +
                        "\"image\":\"${localUser?.image}\"," +
                        "\"options\":[${localUser?.options}]" + "}")


    }

    /**
     * provider_notify_user runs first, and it reloads localUser. As a result, each call emits
     * send_user_info and then "move", both with the same fields and both carrying loc instead of
     * the stored coordinates.
     */
    fun move(loc: LatLng) {
        provider_notify_user(loc)

        val user = getUser()
        mSocket
            ?.emit(
                "move",
                "{" +
                        "\"user_id\":\"${localUser?.id}\"," +
                        "\"user_type\":\"${localUser?.type}\"," +
                        "\"rating\":\"${user?.rating}\"," +
                        "\"latitude\":\"${loc.latitude}\"," +
                        "\"longitude\":\"${loc.longitude}\"," +
                        "\"token\":\"${localUser?.token}\"," +
                        "\"email\":\"${localUser?.email}\"," +
                        "\"name\":\"${localUser?.name}\"," +
                        "\"phone\":\"${localUser?.phone}\"," +
                        "\"gender\":\"${localUser?.gender}\"," +
                        "\"image\":\"${localUser?.image}\"," +
                        "\"options\":[${localUser?.options}]" + "}")

    }

    /**
     * Tells the server where this teacher is now (loc), so students following him see it; the
     * stored user supplies the rest of send_user_info.
     */
    fun provider_notify_user(loc: LatLng) {
        // Reloaded here so that both this emit and a move that calls it use the current stored
        // user.
        localUser = DatabaseHelper.getHelper(context).getLocalUser()
        val user = getUser()
        // Same body as sendLocation's, except that latitude and longitude come from the loc
        // argument.
        mSocket
            ?.emit(
                "send_user_info",
                "{" +
                        "\"user_id\":\"${localUser?.id}\"," +
                        "\"user_type\":\"${localUser?.type}\"," +
                        "\"rating\":\"${user?.rating}\"," +
                        "\"latitude\":\"${loc.latitude}\"," +
                        "\"longitude\":\"${loc.longitude}\"," +
                        "\"token\":\"${localUser?.token}\"," +
                        "\"email\":\"${localUser?.email}\"," +
                        "\"name\":\"${localUser?.name}\"," +
                        "\"phone\":\"${localUser?.phone}\"," +
                        "\"gender\":\"${localUser?.gender}\"," +
                        "\"image\":\"${localUser?.image}\"," +
                        "\"options\":[${localUser?.options}]" + "}")
    }

    /**
     * Runs funResult synchronously on the caller's thread whenever the name lookup returns without
     * throwing. Any lookup exception, such as no network, skips the callback, and nothing is
     * reported back.
     */
    fun isInternetAvailable(funResult: () -> Unit) {
        try {
            if (!InetAddress.getByName("google.com").equals("")) {
                funResult()
                return
            } else {
                return
            }
        } catch (e: java.lang.Exception) {
            return
        }
    }

    /**
     * Removes the listed listeners, closes the connection and clears the shared reference, so the
     * next getInstance call creates a brand-new client.
     */
    fun disconnect() {
        mSocket?.off("connect")
        mSocket?.off("disconnect")
        mSocket?.off("connect_error")
        mSocket?.off("result_store_client_info")
        mSocket?.off("index")
        mSocket?.off("order_finished")
        mSocket?.off("receiving_notification")
        mSocket?.off("offer_approved")
        mSocket?.off("notify_for_new_order")
        mSocket?.off("ping1")
        mSocket?.disconnect()
        mSocket = null
    }

    /**
     * Only removes listeners; the connection and mSocket stay. If it is still connected, a later
     * Socket construction skips registration and leaves the remaining handlers as they are.
     */
    public fun MainDisconnect() {
        mSocket?.off("connect")
        mSocket?.off("disconnect")
        mSocket?.off("connect_error")
        mSocket?.off("result_store_client_info")
        mSocket?.off("index")
        mSocket?.off("service_provider_not_selected")
        mSocket?.off("ping1")
    }

    /**
     * isUpdate switches the texts and adds the UpdatedOrder extra; isRepeated is passed through to
     * NotificationUtil.showNormal.
     */
    fun showNotification(
        orderString: String,
        isUpdate: Boolean = false,
        isRepeated: Boolean = false
    ) {
        try {
            val orderModel: OrderModel = Gson().fromJson(orderString, OrderModel::class.java)
            // Runs before the visibility check, so every call adds one row keyed by a random UUID,
            // even when no notification is shown.
            DatabaseHelper.getHelper(context).addStatic(UUID.randomUUID().toString(), "1")

            // Tapping the notification opens SplashActivity with the raw order JSON and the
            // ShowNew flag.
            val resultIntent = Intent(context, SplashActivity::class.java)
            resultIntent.putExtra("OrderModel", orderString)
            resultIntent.putExtra("ShowNew", true)
            if (isUpdate) {
                resultIntent.putExtra("UpdatedOrder", true)
            }
            // Clears all intent flags, so no launch flags are set.
            resultIntent.setFlags(0)
            // The current time, truncated to Int, is the request code, so each call gets its own
            // PendingIntent instead of replacing an earlier one with the same code.
            val pendingIntent = PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(),
                resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )

            Log.i("Hessati error : ", "create or update")

            // A visible notification with the same id suppresses this one. The id is order_id as
            // Int, or 1 when order_id is null. A non-numeric order_id throws, reaches the outer
            // catch, and nothing is shown.
            if (NotificationUtil.isNotificationVisible(
                    context,
                    HomeActivity::class.java,
                    orderModel.order_id?.toInt() ?: 1
                )
            ) {
                Log.i("Hessati error : ", "create or update no notify")

                return
            }

            Log.i("Hessati error : ", "create or update notify")

            // Falls back to the Arabic texts when the language or the localized strings can't be read
            val (dataTitle, dataMessage) = try {
                // An empty language string is passed to getLocalizedString when no "Lang" value is
                // stored.
                val currentLanguage: String = Hawk.get("Lang", "")
                if (!isUpdate) getLocalizedString(
                    context,
                    currentLanguage,
                    R.string.newOrder
                ) to getLocalizedString(
                    context, currentLanguage, R.string.newOrderWating
                )

                else getLocalizedString(
                    context,
                    currentLanguage,
                    R.string.editOrder
                ) to getLocalizedString(
                    context, currentLanguage, R.string.editOrderWating
                )
            } catch (e: Throwable) {
                if (!isUpdate) "طلب جديد" to "طلب جديد ينتظرك" else "تعديل طلب" to "لقد تم تعديل الطلب"
            }

            // The notification id here matches the one checked above, so one order maps to one
            // notification slot.
            NotificationUtil.showNormal(
                context,
                orderModel.order_id?.toInt() ?: 1,
                dataTitle,
                dataMessage,
                null,
                true,
                pendingIntent, isRepeated
            )

        } catch (e: Throwable) {
            // Any failure while parsing, storing or building is only logged; the caller gets no
            // signal.
            Log.e("Hessati error : ", Gson().toJson(e))
        }

    }

    /**
     * Creates the client lazily with a 3000 ms timeout against BaseApi.socketUrl and stores it in
     * the shared field. While mSocket is non-null, the same client is returned.
     */
    private fun getInstance(): io.socket.client.Socket? {
        if (mSocket == null) {
            val opts = IO.Options()
            opts.timeout = 3000
            mSocket = IO.socket(BaseApi.socketUrl, opts)
        }
        return mSocket
    }

    companion object {
        /**
         * Exposed as a plain static field for Java callers. Instances create it and clear it, and
         * the event handlers read it.
         */
        @JvmField
        var mSocket: io.socket.client.Socket? = null

        /**
         * False both when there is no client and when the client exists but is not connected.
         */
        fun getSocketStutus(): Boolean = mSocket?.connected() == true

        /**
         * Works without an instance. It clears its own event list, disconnects and nulls the
         * shared client, just as disconnect does.
         */
        fun staticDisconnect() {
            mSocket?.off("connect")
            mSocket?.off("disconnect")
            mSocket?.off("connect_error")
            mSocket?.off("result_store_client_info")
            mSocket?.off("provider_order_created")
            mSocket?.off("provider_order_updated")
            mSocket?.off("provider_customer_order_canceled")
            mSocket?.off("ping1")
            mSocket?.disconnect()
            mSocket = null

        }
    }
}
