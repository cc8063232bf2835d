/*
 * Holds shared string constants: the BDK_ prefix and two extra key names.
 */
package com.ironsource.adapters.custom.eltetor.utils

const val BDK_PREFIX = "BDK_"

const val EXTRA_VAST_URL = "VAST_URL"

const val EXTRA_IS_REWARDED = "IS_REWARDED"
