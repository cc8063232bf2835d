/*
 * Rewarded video ad unit for the mediation SDK. It follows the interstitial flow: loadAd requests
 * an ad through the adapter's apiService, and EltetorCustomRewardedVideoAdResponseCallback stores
 * the VAST URL and availability here. showAd opens the same EltetorInterstitialActivity, but with
 * the rewarded flag set to true. Player events map to the mediation listener as impression to
 * opened, click-through to clicked, stopped to closed, and errors to show or load failures. A
 * completed video grants the reward.
 */
package com.ironsource.adapters.custom.eltetor;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ironsource.adapters.custom.eltetor.player.PlayerJSInterface;
import com.ironsource.adapters.custom.eltetor.player.VastPlayerEventListener;
import com.ironsource.adapters.custom.eltetor.utils.ConstantsKt;
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

public class EltetorCustomRewardedVideo extends BaseRewardedVideo<EltetorCustomAdapter> implements VastPlayerEventListener {

    public static final String TAG = "BDK_" + EltetorCustomRewardedVideo.class.getSimpleName();
    /**
     * Replaced by every loadAd and showAd call. The response callback and the player events report
     * to the last listener stored.
     */
    public RewardedVideoAdListener adListener;

    /**
     * loadAd uses its apiService and adRequest, so the adapter's init must have run before any
     * load.
     */
    private EltetorCustomAdapter adapter;

    /**
     * Stored by loadAd and used by showAd to start the player activity, so showAd depends on an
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
     * Null until a load succeeds, and sent to the activity unchanged.
     */
    String vastUrl;


    @Override
    public void loadAd(@NonNull AdData adData, @NonNull Activity activity, @NonNull RewardedVideoAdListener rewardedVideoAdListener) {
        adListener = rewardedVideoAdListener;
        callingActivity = activity;
        // Returns immediately. The callback fills isAdAvailable and vastUrl before it reports
        // success.
        adapter.apiService.requestAd(adapter.adRequest(adData)).enqueue(new EltetorCustomRewardedVideoAdResponseCallback(this));
    }

    @Override
    public boolean isAdAvailable(@NonNull AdData adData) {
        return isAdAvailable;
    }

    @Override
    public void showAd(@NonNull AdData adData, @NonNull RewardedVideoAdListener rewardedVideoAdListener) {
        adListener = rewardedVideoAdListener;
        // The player interface holds a single event listener, so showing this unit takes events
        // away from any unit shown earlier.
        PlayerJSInterface.INSTANCE.setPlayerEventListener(this);
        intent = new Intent(callingActivity, EltetorInterstitialActivity.class);
        intent.putExtra(ConstantsKt.EXTRA_VAST_URL, vastUrl);
        // True asks the shared activity for rewarded playback. The interstitial unit sends false.
        intent.putExtra(ConstantsKt.EXTRA_IS_REWARDED, true);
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
        Log.d(TAG, "rewarded onAdError calling IS.onAdShowFailed");
        // Display errors are reported as show failures with code 1.
        adListener.onAdShowFailed(1, "onAdShowFailed " + s);
    }

    @Override
    public void onAdLoadError(String s) {
        Log.d(TAG, "rewarded onAdLoadError calling IS.onAdClosed" + hashCode());
        // Reported as no fill with code 2, which keeps player load errors apart from the response
        // callback's code 1.
        adListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, 2, s);
    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onAdImpression() {
        Log.d(TAG, "rewarded onAdImpression calling IS.onAdOpened" + hashCode());
        adListener.onAdOpened();
    }

    @Override
    public void onAdClickThru() {
        Log.d(TAG, "rewarded onAdClickThru calling IS.onAdClicked" + hashCode());
        adListener.onAdClicked();
    }

    @Override
    public void onAdStopped() {
        Log.d(TAG, "rewarded onAdStopped calling IS.onAdClosed" + hashCode());
        adListener.onAdClosed();
    }

    @Override
    public void onAdVideoStart() {

    }

    @Override
    public void onAdVideoComplete() {
        Log.d(TAG, "rewarded onAdVideoComplete calling IS.onAdRewarded" + hashCode());
        // The only place a reward is granted. It depends on the player reporting completion, not
        // on the ad being closed.
        adListener.onAdRewarded();
    }

    @Override
    public void onAdClose() {

    }

    public EltetorCustomRewardedVideo(@NonNull NetworkSettings networkSettings) {
        super(networkSettings);
        Log.d(TAG, "Init Rewarded: "+hashCode());
        // Assumes the network adapter for this network is a EltetorCustomAdapter. Any other type
        // throws ClassCastException here.
        adapter = getNetworkAdapter();
    }


}
