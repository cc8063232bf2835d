/*
 * Handles the reply to one interstitial ad request. It writes the outcome into the interstitial's
 * isAdAvailable and vastUrl fields, then reports load success or no fill to the interstitial's
 * current adListener. A transport failure produces the same result as a rejected response: no fill
 * with code 1.
 */
package com.ironsource.adapters.custom.eltetor;

import android.util.Log;

import com.ironsource.adapters.custom.eltetor.model.AdResponse;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class EltetorCustomInterstitialAdResponseCallback implements Callback<AdResponse> {

    /**
     * The unit whose fields this callback writes. loadAd creates a new callback for each request.
     */
    final EltetorCustomInterstitial interstitial;

    EltetorCustomInterstitialAdResponseCallback(EltetorCustomInterstitial interstitial) {
        this.interstitial = interstitial;
    }

    @Override
    public void onFailure(Call<AdResponse> call, Throwable t) {
        Log.d(EltetorCustomInterstitial.TAG, "loadAd onFailure");
        // Cleared so that isAdAvailable no longer reports an ad from an earlier load.
        interstitial.isAdAvailable = false;
        interstitial.adListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, 1, "TODO: test error");
    }

    @Override
    public void onResponse(Call<AdResponse> call, Response<AdResponse> response) {
        Log.d(EltetorCustomInterstitial.TAG, "loadAd onResponse success: "+response.isSuccessful());
        // Any status other than 200, or an empty body, is reported as no fill with code 1, and no
        // ad is available, as after a transport failure.
        if (!response.isSuccessful() || response.code() != 200 || response.body() == null) {
            interstitial.isAdAvailable = false;
            Log.d(EltetorCustomInterstitial.TAG, "loadAd onResponse fail");
            interstitial.adListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, 1, "TODO: test error");
            return;
        }
        // Availability and the URL are both stored before the listener is called, so isAdAvailable
        // is already true and showAd has the URL when onAdLoadSuccess runs.
        interstitial.isAdAvailable = true;
        interstitial.vastUrl = response.body().getVastUrl();
        Log.d(EltetorCustomInterstitial.TAG, "vast url received: "+interstitial.vastUrl);
        interstitial.adListener.onAdLoadSuccess();
    }
}
