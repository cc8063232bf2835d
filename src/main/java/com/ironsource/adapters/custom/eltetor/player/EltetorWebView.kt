/*
 * Shows a VAST ad in a WebView running a bundled HTML player. Playback starts only after two
 * JavaScript events have both arrived, in either order: the ad has loaded and the player is ready.
 * The chain runs as follows. The asset page loads, onPageFinished passes the VAST URL to AdLoad,
 * and PlayerJSInterface forwards callbacks back through the can-play listener that is registered
 * at construction. Link navigation goes to external activities, and pause and resume are passed on
 * to the player.
 */
package com.ironsource.adapters.custom.eltetor.player

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor", "AddJavascriptInterface")
class EltetorWebView(
    private val activity: Activity,
    playerJsInterface: PlayerJSInterface,
    vastUrl: String,
    private val isRewarded: Boolean
) : WebView(activity), VastPlayerAdCanPlayListener {

    private var isPlayerReady = false
    private var isLoaded = false



    init {
        Log.d(TAG, "Init webView...")
        // PlayerJSInterface is a singleton, so constructing another web view replaces this one as
        // the can-play listener.
        PlayerJSInterface.setAdCanPlayListener(this)
        webViewClient = EltetorWebViewClient(vastUrl)
        webChromeClient = EltetorWebChromeClient()
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        addJavascriptInterface(playerJsInterface, "PlayerJSInterface")
        requestFocus()
        Log.d(TAG, "load url...")
        loadUrl("file:///android_asset/EltetorVASTPlayer.html")
    }

    private fun tryPlaying() {
        // Both callbacks call this, and the flag set second triggers play. Both flags then stay
        // true, so any later callback runs AdPlay again.
        if (isLoaded && isPlayerReady) {
            // JavaScript-interface callbacks arrive on a background thread, but WebView calls must
            // run on the UI thread.
            activity.runOnUiThread {
                loadUrl("javascript:AdPlay($isRewarded);")
            }
        }
    }

    override fun onPause() {
        loadUrl("javascript:AdPause();")
        super.onPause()
    }

    override fun onResume() {
        loadUrl("javascript:AdResume();")
        super.onResume()
    }

    override fun onAdLoaded() {
        isLoaded = true
        tryPlaying()
    }

    override fun onPlayerReady() {
        isPlayerReady = true
        tryPlaying()
    }

    inner class EltetorWebViewClient(private val vastUrl: String) : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.d(TAG, "onPageFinished, $url")
            // Only the player asset triggers AdLoad, so other pages finishing do nothing.
            if (url == "file:///android_asset/EltetorVASTPlayer.html") {
                Log.d(TAG, "onPageFinished call javascript:AdLoad($vastUrl)")
                // Escape the URL so it stays inside the JavaScript string literal
                val escapedUrl = vastUrl.replace("\\", "\\\\").replace("\"", "\\\"")
                view?.loadUrl("javascript:SetIsAndroid(true); AdLoad(\"$escapedUrl\");")
            }
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning true keeps every navigation out of this view and hands it to an external
            // activity instead.
            view.context.startActivity(
                Intent(Intent.ACTION_VIEW, request.url)
            )
            return true
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            )
            return true
        }
    }

    class EltetorWebChromeClient : WebChromeClient() {
        override fun getDefaultVideoPoster(): Bitmap? {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        }
    }

    companion object {
        private const val TAG = "BDK_WEBVIEW_CLIENT"
    }
}
