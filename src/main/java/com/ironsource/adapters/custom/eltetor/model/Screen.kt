/*
 * Integer screen width and height, serialized inside Device's screen object.
 */
package com.ironsource.adapters.custom.eltetor.model

import com.google.gson.annotations.SerializedName

data class Screen(
    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int
)
