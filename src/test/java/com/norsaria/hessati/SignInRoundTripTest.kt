package com.norsaria.hessati

import android.app.Application
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.VertifyCodeModel
import com.orhanobut.hawk.Hawk
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.Server

/**
 * One sign-in round trip through the app's ApiService against the stand-in server (stubs/server):
 * the code is read from the server, never from the reply. Plain Application: only Hawk is needed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignInRoundTripTest {
    private lateinit var server: Server
    private val phone = "(+966) 512345678"

    @Before
    fun start() {
        server = Server.start(0)
        System.setProperty("hessati.server", "http://127.0.0.1:${server.port}")
        Hawk.init(RuntimeEnvironment.getApplication()).build()
        Hawk.put("Lang", "en")
    }

    @After
    fun stop() {
        System.clearProperty("hessati.server")
        server.stop()
    }

    private fun text(value: String) = RequestBody.create(MediaType.parse("text/plain"), value)

    @Test
    fun signsInWithTheCodeTheServerLogged() {
        val api = ApiService.create()

        // A new number: code, then registration, which hands out a first token.
        assertEquals("code_sent_successfully", api.enter_phone_number(phone).blockingFirst().data?.result)
        val first = server.codeFor(phone)!!
        val wrong = ((first.toInt() - 999) % 9000 + 1000).toString()
        assertEquals("error", api.verify_code(VertifyCodeModel(phone, wrong)).blockingFirst().message)
        assertEquals("account_needs_to_be_registered_call_enter_user_information_service",
            api.verify_code(VertifyCodeModel(phone, first)).blockingFirst().data?.result)
        val registered = api.update_account(
            user_type = text("customer"), phone = text(phone), name = text("Sami"), email = text("sami@mail.test"),
            gender = text("male"), profile = null, degree = null, nationality = null, services = emptyList(),
            bank_name = null, account_holder_name = null, iban = null, account_number = null, experience = null,
            education_level = null, image = null, id_card = null, experience_certificate = null, cv = null,
            authorization = ""
        ).blockingFirst()
        assertEquals("logged_in_successfully", registered.data?.result)

        // Signing in again: a fresh code (the used one is refused) gives the same user and a new token.
        assertEquals("code_sent_successfully", api.enter_phone_number(phone).blockingFirst().data?.result)
        val second = server.codeFor(phone)!!
        if (second != first) assertEquals("error", api.verify_code(VertifyCodeModel(phone, first)).blockingFirst().message)
        val signedIn = api.verify_code(VertifyCodeModel(phone, second)).blockingFirst()
        assertEquals("logged_in_successfully", signedIn.data?.result)
        val user = signedIn.data?.user
        assertNotNull(user)
        assertEquals(registered.data?.user?.user_id, user?.user_id)
        assertEquals("customer", user?.type)
        assertEquals(phone, user?.phone)
        assertFalse(user?.token.isNullOrEmpty() || user?.token == registered.data?.user?.token)

        // The token works as the app sends it.
        Hawk.put("Token", "Bearer ${user?.token}")
        assertEquals("Sami", ApiService.create().getUserData().blockingFirst().data?.user?.name)
    }
}
