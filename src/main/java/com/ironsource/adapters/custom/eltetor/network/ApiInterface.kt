/*
 * Declares the adapter's two JSON POST endpoints, initialization and ad request. Each returns an
 * unexecuted Retrofit Call, so the caller chooses whether to execute or enqueue it.
 */
package com.ironsource.adapters.custom.eltetor.network

import com.ironsource.adapters.custom.eltetor.model.AdRequesst
import com.ironsource.adapters.custom.eltetor.model.AdResponse
import com.ironsource.adapters.custom.eltetor.model.InitRequest
import com.ironsource.adapters.custom.eltetor.model.InitResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface ApiInterface {

    /**
     * The leading slash makes each path absolute, replacing any path in the base URL.
     */
    @Headers("Content-Type: application/json")
    @POST("/ironsource-adapter/init")
    fun init(@Body initRequest: InitRequest): Call<InitResponse>

    @Headers("Content-Type: application/json")
    @POST("/vast/ad")
    fun requestAd(@Body initRequest: AdRequesst): Call<AdResponse>

}
