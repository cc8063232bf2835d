/*
 * Receives the two readiness signals, and playback may start after both.
 */
package com.ironsource.adapters.custom.eltetor.player

interface VastPlayerAdCanPlayListener {

    fun onAdLoaded() {}
    fun onPlayerReady() {}
}
