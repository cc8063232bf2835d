/*
 * Parsed initialization reply holding a single can_continue boolean flag.
 */
package com.ironsource.adapters.custom.eltetor.model

import com.google.gson.annotations.SerializedName

data class InitResponse(@SerializedName("can_continue") val canContinue: Boolean)
