/*
 * Device description nested in both InitRequest and AdRequesst, with screen size in a nested
 * Screen. JSON keys come from the annotations, so renaming a property such as advetisingId keeps
 * the key advertising_id.
 */
package com.ironsource.adapters.custom.eltetor.model

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("manufacturer")
    val manufacturer: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("os_type")
    val osType: String,
    @SerializedName("os_version")
    val osVersion: String,
    @SerializedName("language")
    val language: String,
    @SerializedName("carrier")
    val carrier: String,
    @SerializedName("connection_type")
    val connectionType: String,
    @SerializedName("user_agent")
    val userAgent: String,
    @SerializedName("advertising_id")
    val advetisingId: String,
    @SerializedName("screen")
    val screen: Screen
)
