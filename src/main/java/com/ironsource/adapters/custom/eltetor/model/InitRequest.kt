/*
 * Initialization request body: the same app and device fields as AdRequesst, without an ad unit
 * id.
 */
package com.ironsource.adapters.custom.eltetor.model

import com.google.gson.annotations.SerializedName

data class InitRequest(
    @SerializedName("adapter_version")
    val adapterVersion: String,
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("app_bundle")
    val appBundle: String,
    @SerializedName("device")
    val device: Device
)
