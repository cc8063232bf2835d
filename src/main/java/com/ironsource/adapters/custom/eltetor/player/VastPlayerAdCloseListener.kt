/*
 * Notified when a player ends through a stop or an error.
 */
package com.ironsource.adapters.custom.eltetor.player

interface VastPlayerAdCloseListener {

    fun onAdClosed()
}
