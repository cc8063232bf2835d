package com.ironsource.adapters.custom.eltetor.network

import okhttp3.Interceptor
import okhttp3.Response

const val API_KEY_HEADER = "X-Api-Key"

/**
 * Puts the API key of the latest createRetrofitService call on each request.
 */
class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header(API_KEY_HEADER, apiKeyIS).build())
}
