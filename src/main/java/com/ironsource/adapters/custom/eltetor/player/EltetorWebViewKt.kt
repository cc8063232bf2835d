@file:JvmName("EltetorWebViewKt")

package com.ironsource.adapters.custom.eltetor.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.ironsource.adapters.custom.eltetor.UserAgentListener

/**
 * A WebView must be created on the main thread. The listener is always called on the main thread:
 * at once if already there, otherwise after posting.
 */
fun getUserAgent(context: Context, listener: UserAgentListener) {
    val mainLooper = Looper.getMainLooper()
    if (mainLooper.thread == Thread.currentThread()) {
        // Call directly if already on the main thread
        val userAgent = WebView(context).settings.userAgentString
        listener.onUserAgentRetrieved(userAgent)
    } else {
        // Post to main thread and call the listener
        Handler(mainLooper).post {
            val userAgent = WebView(context).settings.userAgentString
            listener.onUserAgentRetrieved(userAgent)
        }
    }
}
