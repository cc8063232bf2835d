/*
 * Parsed ad reply pairing an ad request id with a VAST URL.
 */
package com.ironsource.adapters.custom.eltetor.model

import com.google.gson.annotations.SerializedName

data class AdResponse(
    @SerializedName("ad_request_id")
    val adRequestId: String,
    @SerializedName("vast_url")
    val vastUrl: String
)
