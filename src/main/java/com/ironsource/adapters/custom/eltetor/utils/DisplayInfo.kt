package com.ironsource.adapters.custom.eltetor.utils

import android.content.Context

/**
 * Screen size in pixels, for the Screen in the device payload.
 */
fun getDisplayWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

fun getDisplayHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
