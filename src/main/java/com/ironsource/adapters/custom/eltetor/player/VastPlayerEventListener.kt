/*
 * Receives player lifecycle callbacks from PlayerJSInterface. Every method defaults to a no-op, so
 * implementers override only what they need.
 */
package com.ironsource.adapters.custom.eltetor.player

interface VastPlayerEventListener {

    fun onPlayerReady() {}

    fun onAdStarted() {}
    fun onAdVideoStart() {}
    fun onAdVideoComplete() {}
    fun onAdImpression() {}
    fun onAdStopped() {}
    fun onAdClose() {}
    fun onAdClickThru() {}
    fun onAdError(message: String?) {}
    fun onAdLoadError(message: String?) {}
    fun onAdLoaded() {}
}
