/*
 * Builds lesson states on the server for the list tests. A teacher registers, sets subject 6 and a
 * position, and goes online with a socket of his own. order, offer, select, arrived and finished
 * each build on the step before, so a test can start from any stage of a lesson. The shared
 * position depends on spot, which goOffline raises after each test so that the next test's
 * teachers and orders sit elsewhere.
 */
package com.norsaria.hessati.lists

import com.norsaria.hessati.Backend
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.SocketClient
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.main.homeClient.MainFragment
import io.socket.client.IO
import io.socket.client.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Orders, offers and lessons made on the stand-in server through the app's ApiService with the students' and
 * teachers' own tokens. Lessons happen around Jeddah, each test's 40 km further north (so no teacher of one test
 * may offer on another's orders), in subject 6.
 */
internal object Lessons {
    private var spot = 0
    /**
     * Worked example: spot 0 gives "21.5433" and spot 2 gives "22.3433". Locale.ENGLISH keeps the
     * decimal separator a dot.
     */
    val lat get() = String.format(Locale.ENGLISH, "%.4f", 21.5433 + 0.4 * spot)
    const val lng = "39.1728"
    /**
     * Kept so that goOffline can close every teacher's socket.
     */
    private val sockets = mutableListOf<Socket>()
    private val api get() = ApiService.create()

    fun bearer(user: UpdateAccountResult.Data.User) = "Bearer ${user.token}"

    /** A teacher of subject 6 who is online with his socket at the lessons' place (as his phone would be). */
    fun teacher(name: String): UpdateAccountResult.Data.User {
        val t = Backend.register("service_provider", name)
        val user = api.update_account(null, null, null, null, null, null, Backend.text("Master of maths"), null, listOf("6"),
            null, null, null, null, null, null, null, null, null, null, updating = Backend.text("1"),
            latitude = Backend.text(lat), longitude = Backend.text(lng), authorization = bearer(t)).blockingFirst().data!!.user!!
        // Marks the new teacher as online on the server before his socket announces his position.
        api.toggleOnline(bearer(t)).blockingFirst()
        val socket = IO.socket(BaseApi.socketUrl, IO.Options())
        var known = false
        // store_status is the server's sign that it has taken this socket's user info.
        socket.on("store_status") { known = true }
        // The user info is sent on every connect, so a reconnect announces the teacher again.
        socket.on(Socket.EVENT_CONNECT) {
            socket.emit("send_user_info", "{\"token\":\"${user.token}\",\"latitude\":\"$lat\",\"longitude\":\"$lng\"}")
        }
        socket.connect()
        sockets += socket
        Backend.waitFor("the teacher's socket") { known }
        return user
    }

    /** Closes the teachers' sockets and this device's (call after each test). */
    fun goOffline() {
        sockets.forEach { it.close() }
        sockets.clear()
        SocketClient.mSocket?.close()
        SocketClient.mSocket = null
        MainFragment.mMap = null
        MainFragment.myCurrentOrder = null
        // Moves the next test 0.4° further north.
        spot++
    }

    /** The student's order (scheduled tomorrow or now), in person at the lessons' place; its id. */
    fun order(student: UpdateAccountResult.Data.User, scheduled: Boolean = true): String {
        // 86400000 ms is 24 hours from now. The date is sent even for NOW orders.
        val due = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(Date(System.currentTimeMillis() + 86400000))
        val model = NewOrderModel(subject_id = "6", type = if (scheduled) "SCHEDULED" else "NOW", due_date = due,
            address = "Corniche", latitude = lat, longitude = lng)
        val res = api.createOrder(model, bearer(student)).blockingFirst()
        // Throws AssertionError carrying the server's global error, so a failed order fails the
        // test.
        return res.data?.order?.order_id ?: throw AssertionError("order not created: ${res.errors?.global}")
    }

    /**
     * check throws unless the server answers "success".
     */
    fun offer(teacher: UpdateAccountResult.Data.User, orderId: String, bid: String = "50") =
        check(api.createOffer(orderId, bid, "I can come", null, bearer(teacher)).blockingFirst().message == "success")

    /** The student picks the teacher's offer of the order. */
    fun select(student: UpdateAccountResult.Data.User, orderId: String) {
        // first() throws if the order has no offers.
        val offer = api.getOffers(orderId, bearer(student)).blockingFirst().data?.offers?.first()
        check(api.selectOffer(offer?.offer_id, bearer(student)).blockingFirst().message == "success")
    }

    /** An order the teacher was picked for and has reached. */
    fun arrived(student: UpdateAccountResult.Data.User, teacher: UpdateAccountResult.Data.User, scheduled: Boolean = true) =
        order(student, scheduled).also {
            offer(teacher, it)
            select(student, it)
            check(api.sendNotificationArrive(it, bearer(teacher)).blockingFirst().message == "success")
        }

    /** A finished lesson, paid in cash ([paid] SAR handed to the teacher). */
    fun finished(student: UpdateAccountResult.Data.User, teacher: UpdateAccountResult.Data.User, paid: String = "40") =
        arrived(student, teacher, false).also {
            check(api.startOrder(it, bearer(student)).blockingFirst().message == "success")
            check(api.endOrder(it, bearer(teacher)).blockingFirst().message == "success")
            check(api.paidMoney(it, paid, token = bearer(teacher)).blockingFirst().message == "success")
        }

    /** The order as [user] sees it on the server. */
    fun seen(user: UpdateAccountResult.Data.User, orderId: String) =
        api.getOrders("${BaseApi.url}orders?order_id=$orderId", bearer(user)).blockingFirst().data?.orders?.firstOrNull()
}
