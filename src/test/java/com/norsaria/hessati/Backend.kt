/*
 * The server is started on first use and its address is published in a system property before any
 * ApiService is built. Users are then registered through the real API calls, in the order enter
 * phone, verify code, update account. keepSession copies a user into the device stores the app
 * reads. waitFor alternates running the main looper with short sleeps, so work on other threads
 * can finish.
 */
package com.norsaria.hessati

import android.content.Context
import android.os.Looper
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.api.model.VertifyCodeModel
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.saveUser
import com.orhanobut.hawk.Hawk
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubserver.Server
import java.util.concurrent.atomic.AtomicInteger

/**
 * Test fixture: one stand-in server for the whole test JVM (the app is pointed at it through `hessati.server`),
 * users made through the app's own ApiService, and a bounded wait for the main looper and the Rx threads.
 */
object Backend {
    /**
     * Port 0 lets the system choose a free port. lazy starts the server only once per copy of this
     * object.
     */
    private val started: Server by lazy { Server.start(0) }

    /** Robolectric keeps one copy of this object per sandbox, but the system property is the JVM's: set it on each use. */
    val server: Server
        get() = started.also { System.setProperty("hessati.server", "http://127.0.0.1:${it.port}") }
    /**
     * This counter is shared by all tests. With the value 100001 and the random part 123, newPhone
     * gives "(+966) 5100001123".
     */
    private val phones = AtomicInteger(100000)

    /** A phone number no other test has used, in the form AccountActivity sends. */
    fun newPhone() = "(+966) 5${phones.incrementAndGet()}${(100..999).random()}"

    /**
     * A null value gives null, so that form part is left out of the request.
     */
    fun text(value: String?): RequestBody? = value?.let { RequestBody.create(MediaType.parse("text/plain"), it) }

    /** Registers a user of [type] ("customer" or "service_provider") through the API, returning it with its token. */
    fun register(type: String, name: String = "User", phone: String = newPhone()): UpdateAccountResult.Data.User {
        // Reading server starts it and sets the property before ApiService.create builds its
        // client.
        server
        val api = ApiService.create()
        api.enter_phone_number(phone).blockingFirst()
        api.verify_code(VertifyCodeModel(phone, server.codeFor(phone))).blockingFirst()
        val reply = api.update_account(
            text(type), text(phone), text(name), text("${phone.filter { it.isDigit() }}@mail.test"), text("male"),
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, authorization = ""
        ).blockingFirst()
        return reply.data?.user ?: throw AssertionError("registration failed for $phone: ${reply.message} ${reply.errors}")
    }

    /** Stores [user]'s session on this device as EnterCodeActivity does after a successful sign-in. */
    fun keepSession(context: Context, user: UpdateAccountResult.Data.User) {
        saveUser(user)
        Hawk.put("Token", "Bearer ${user.token}")
        // The old state row is deleted before adding, so the database holds only this user.
        DatabaseHelper.getHelper(context).deleteUserState()
        DatabaseHelper.getHelper(context).addUserState(
            user.user_id!!, user.online ?: "1", "bearer ${user.token}", user.type ?: "", "", "en",
            user.image ?: "", user.phone ?: "", user.email ?: "", user.name ?: "", user.gender ?: ""
        )
    }

    /** Signs a new user of [type] in on this device. */
    fun signIn(context: Context, type: String, name: String = "User") = register(type, name).also { keepSession(context, it) }

    /** Runs the main looper until [done] holds, for at most [millis]; fails with [what] otherwise. */
    fun waitFor(what: String, millis: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            // Queued main-thread work is run before each check. The 20 ms sleep gives background
            // Rx threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // fail throws an AssertionError, which also ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
