/*
 * Ad request body: the ad unit id plus InitRequest's app and device fields, each serialized by
 * Gson under its annotated key.
 */
package com.ironsource.adapters.custom.eltetor.model

import com.google.gson.annotations.SerializedName

data class AdRequesst(
    @SerializedName("ad_unit_id")
    val adUnitId: String,
    @SerializedName("adapter_version")
    val adapterVersion: String,
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("app_bundle")
    val appBundle: String,
    @SerializedName("device")
    val device: Device
)
