/*
 * Singleton bridge that the player page calls through the JavaScript interface. It forwards events
 * to three listener slots: general events, close, and the web view's can-play listener. Each slot
 * holds one listener, and setting it replaces the previous one. The terminal events are error,
 * load error and stop. Each one notifies its listeners, reports a close, and then clears all three
 * slots, so a new ad must register again. User close only forwards onAdClose and clears nothing.
 */
package com.ironsource.adapters.custom.eltetor.player

import android.util.Log
import android.webkit.JavascriptInterface

object PlayerJSInterface {

    private const val TAG = "BDK_VastPlayer"
    private var playerEventListener: VastPlayerEventListener? = null
    private var adCloseListener: VastPlayerAdCloseListener? = null
    private var adCanPlayListener: VastPlayerAdCanPlayListener? = null
    private var url: String? = null

    init {
        Log.d(TAG, "init PlayerJSInterface")
    }

    fun setAdUrl(adUrl: String) {
        url = adUrl
    }

    fun setPlayerEventListener(listener: VastPlayerEventListener) {
        Log.d(TAG, "adding Listener: ${listener.hashCode()}")
        playerEventListener = listener
    }

    fun setAdCloseListener(listener: VastPlayerAdCloseListener) {
        adCloseListener = listener
    }

    fun setAdCanPlayListener(listener: VastPlayerAdCanPlayListener) {
        adCanPlayListener = listener
    }

    /**
     * Removes the close listener if it is still the given one, with the can-play listener, which is
     * the same player's web view.
     */
    fun removeAdCloseListener(listener: VastPlayerAdCloseListener) {
        // The identity check stops an older ad from clearing a newer ad's registrations.
        if (adCloseListener === listener) {
            adCloseListener = null
            adCanPlayListener = null
        }
    }


    @JavascriptInterface
    fun logMessage(message: String) {
        Log.d(TAG, message)
    }

    @JavascriptInterface
    fun onAdClickThru() {
        Log.d(TAG, "message from js: AdClickThru")
        playerEventListener?.onAdClickThru()
    }

    @JavascriptInterface
    fun onAdError(message: String) {
        Log.d(TAG, "message from js: AdError: $message")
        playerEventListener?.onAdError(message)
        // The event listener hears the error first, then the close listener runs, and only then
        // are the slots emptied.
        adCloseListener?.onAdClosed()
        playerEventListener = null
        adCloseListener = null
        adCanPlayListener = null
    }

    @JavascriptInterface
    fun onAdImpression() {
        Log.d(TAG, "message from js: AdImpression")
        playerEventListener?.onAdImpression()
    }

    @JavascriptInterface
    fun onAdLoadError(message: String) {
        Log.d(TAG, "message from js: AdError: $message")
        playerEventListener?.onAdLoadError(message)
        adCloseListener?.onAdClosed()
        playerEventListener = null
        adCloseListener = null
        adCanPlayListener = null
    }

    @JavascriptInterface
    fun onAdLoaded() {
        Log.d(TAG, "message from js: AdLoaded")
        playerEventListener?.onAdLoaded()
        // The can-play listener also receives this, so the web view can start once the player is
        // ready too.
        adCanPlayListener?.onAdLoaded()
    }

    @JavascriptInterface
    fun onAdStarted() {
        Log.d(TAG, "message from js: AdStarted")
        playerEventListener?.onAdStarted()
    }

    @JavascriptInterface
    fun onAdStopped() {
        Log.d(TAG, "message from js: AdStopped")
        playerEventListener?.onAdStopped()
        adCloseListener?.onAdClosed()
        playerEventListener = null
        adCloseListener = null
        adCanPlayListener = null
    }

    @JavascriptInterface
    fun onAdVideoComplete() {
        Log.d(TAG, "message from js: AdVideoComplete")
        playerEventListener?.onAdVideoComplete()
    }

    @JavascriptInterface
    fun onAdVideoStart() {
        Log.d(TAG, "message from js: AdVideoStart")
        playerEventListener?.onAdVideoStart()
    }

    @JavascriptInterface
    fun onPlayerReady() {
        Log.d(TAG, "message from js: player ready")
        playerEventListener?.onPlayerReady()
        // This supplies the second half of the web view's play condition.
        adCanPlayListener?.onPlayerReady()
    }

    @JavascriptInterface
    fun onPlayerUserClose() {
        Log.d(TAG, "message from js: onPlayerUserClose")
        playerEventListener?.onAdClose()
    }
}
