/*
 * Builds a Retrofit service that talks JSON through Gson over an OkHttp client. Connect and write
 * calls time out after 20 s and reads after 30 s. Each request passes the connectivity check
 * before HeaderInterceptor, because OkHttp runs interceptors in the order they are added. The key
 * is stored in apiKeyIS before the client is built.
 */
package com.ironsource.adapters.custom.eltetor.network

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Process-wide, so the most recent createRetrofitService call decides its value.
 */
var apiKeyIS = ""

const val PROD_URL = "https://server.vastads.example/"
const val DEV_URL = "https://server-dev.vastads.example/"
const val TAG = "BDK_NETWORK"

fun <T> createRetrofitService(context: Context, baseUrl: String, apiKey: String, clazz: Class<T>): T {
    Log.d(TAG, "Creating networking client for baseUrl: $baseUrl")
    apiKeyIS = apiKey
    val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(NetworkConnectionInterceptor(context))
        .addInterceptor(HeaderInterceptor())
        .build()
    val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    return retrofit.create(clazz)
}
