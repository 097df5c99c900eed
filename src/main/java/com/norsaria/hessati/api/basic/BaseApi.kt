package com.norsaria.hessati.api.basic

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object BaseApi {
    /**
     * The Java system property "hessati.server" (e.g. "http://127.0.0.1:8099") points the app at
     * another backend: REST under "<server>/api/", the website at "<server>", socket.io on the
     * next port ("<server's port + 1>") and Google Directions under "<server>/maps/api/directions/".
     * Unset, the addresses below are used. It is read on every access, so it may be set any time.
     */
    private val server: String?
        get() = System.getProperty("hessati.server")?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    val url: String get() = server?.let { "$it/api/" } ?: "https://app.example/api/"
    val urlWebsite: String get() = server ?: "https://app.example"
    val socketUrl: String
        get() = server?.let { java.net.URI(it) }
            ?.let { "${it.scheme}://${it.host}:${(if (it.port > 0) it.port else 80) + 1}" }
            ?: "http://203.0.113.10:3300"
    val directionsUrl: String
        get() = server?.let { "$it/maps/api/directions/" } ?: "https://maps.googleapis.com/maps/api/directions/"

    /**
     * Inline with a reified type so T::class.java is available at runtime; every call builds a
     * fresh Gson, client and Retrofit instance.
     */
    inline fun <reified T> create(): T {
        val gson = GsonBuilder()
            .setLenient()
            .create()
        // Retrofit requires a base URL ending in a slash; relative endpoint paths resolve against
        // it.
        val retrofit = Retrofit.Builder().baseUrl(url)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(
                OkHttpClient
                    .Builder()
                    .followRedirects(true)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create(gson)).build()

        retrofit.responseBodyConverter<Error>(
            Error::class.java, arrayOf<Annotation>(object : Annotation {
            }))


        return retrofit.create(T::class.java)
    }

}
