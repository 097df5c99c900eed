package com.norsaria.hessati.api.basic

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object BaseApi {
    const val url = "https://app.example/api/"
    const val urlWebsite = "https://app.example"
    const val socketUrl = "http://203.0.113.10:3300"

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
