/*
 * Interstitial ad unit for the mediation SDK. loadAd sends an ad request through the adapter's
 * apiService and hands the reply to EltetorCustomInterstitialAdResponseCallback, which writes the
 * VAST URL and availability back onto this object. showAd registers this object as the player's
 * event listener and starts EltetorInterstitialActivity with that URL and the rewarded flag set to
 * false. Player events then map to the mediation listener: impression to opened, click-through to
 * clicked, stopped to closed, and errors to show or load failures. The remaining events do
 * nothing.
 */
package com.ironsource.adapters.custom.eltetor;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ironsource.adapters.custom.eltetor.player.PlayerJSInterface;
import com.ironsource.adapters.custom.eltetor.player.VastPlayerEventListener;
import com.ironsource.adapters.custom.eltetor.utils.ConstantsKt;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

public class EltetorCustomInterstitial extends BaseInterstitial<EltetorCustomAdapter> implements VastPlayerEventListener {

    static final String TAG = "BDK_" + EltetorCustomInterstitial.class.getSimpleName();

    /**
     * Replaced by every loadAd and showAd call. Load results and player events go to whichever
     * listener was stored last.
     */
    public InterstitialAdListener adListener;

    /**
     * loadAd reads its apiService, which exists only after the adapter's init worker thread has
     * run.
     */
    private EltetorCustomAdapter adapter;

    /**
     * Stored by loadAd. showAd launches the player from this activity, so showAd depends on an
     * earlier loadAd.
     */
    Activity callingActivity;
    Intent intent;
    /**
     * Written by the ad-response callback: true once a VAST URL arrives, false after a failed
     * load.
     */
    boolean isAdAvailable = false;
    /**
     * Null until a load succeeds. showAd passes it to the activity as it stands.
     */
    String vastUrl;

    @Override
    public void loadAd(AdData adData, Activity activity, InterstitialAdListener interstitialAdListener) {
        adListener = interstitialAdListener;
        callingActivity = activity;
        // The result arrives later through the callback, which sets isAdAvailable and vastUrl
        // before calling onAdLoadSuccess.
        adapter.apiService.requestAd(adapter.adRequest(adData)).enqueue(new EltetorCustomInterstitialAdResponseCallback(this));
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        return isAdAvailable;
    }

    @Override
    public void showAd( AdData adData, InterstitialAdListener interstitialAdListener) {
        adListener = interstitialAdListener;
        // The player interface is a shared singleton, so the unit shown most recently receives all
        // player events.
        PlayerJSInterface.INSTANCE.setPlayerEventListener(this);
        intent = new Intent(callingActivity, EltetorInterstitialActivity.class);
        intent.putExtra(ConstantsKt.EXTRA_VAST_URL, vastUrl);
        // The activity reads this flag and hands it to the web view. The rewarded unit sends true.
        intent.putExtra(ConstantsKt.EXTRA_IS_REWARDED, false);
        callingActivity.startActivity(intent);
    }

    @Override
    public void onPlayerReady() {

    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdError(String s) {
        Log.d(TAG, "interstitial onAdError calling IS.onAdShowFailed");
        // Player errors during display are reported as show failures with code 1.
        adListener.onAdShowFailed(1, "onAdShowFailed " + s);
    }

    @Override
    public void onAdLoadError(String s) {
        Log.d(TAG, "interstitial onAdLoadError calling IS.onAdClosed" + hashCode());
        // Load errors from the player are reported as no fill with code 2, which keeps them apart
        // from the code 1 used by the response callback.
        adListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, 2, s);
    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onAdImpression() {
        Log.d(TAG, "interstitial onAdImpression calling IS.onAdOpened" + hashCode());
        adListener.onAdOpened();
    }

    @Override
    public void onAdClickThru() {
        Log.d(TAG, "interstitial onAdClickThru calling IS.onAdClicked" + hashCode());
        adListener.onAdClicked();
    }

    @Override
    public void onAdStopped() {
        Log.d(TAG, "interstitial onAdStopped calling IS.onAdClosed" + hashCode());
        adListener.onAdClosed();
    }

    @Override
    public void onAdVideoStart() {

    }

    @Override
    public void onAdVideoComplete() {

    }

    @Override
    public void onAdClose() {

    }

    public EltetorCustomInterstitial(NetworkSettings networkSettings) {
        super(networkSettings);
        Log.d(TAG, "Init Interstitial: "+hashCode());
        // Assumes the network adapter for this network is a EltetorCustomAdapter. Any other type
        // throws ClassCastException here.
        adapter = getNetworkAdapter();
    }

}
