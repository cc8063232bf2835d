/*
 * Handles the reply to one rewarded ad request. On success it sets the video's availability and
 * VAST URL, then calls onAdLoadSuccess. A transport failure, a non-200 status and an empty body
 * all clear availability and report no fill with code 1 to the video's current adListener.
 */
package com.ironsource.adapters.custom.eltetor;

import android.util.Log;

import com.ironsource.adapters.custom.eltetor.model.AdResponse;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class EltetorCustomRewardedVideoAdResponseCallback implements Callback<AdResponse> {

    /**
     * The rewarded unit whose fields this callback writes. loadAd creates a new callback for each
     * request.
     */
    final EltetorCustomRewardedVideo video;

    EltetorCustomRewardedVideoAdResponseCallback(EltetorCustomRewardedVideo video) {
        this.video = video;
    }

    @Override
    public void onFailure(Call<AdResponse> call, Throwable t) {
        Log.d(EltetorCustomRewardedVideo.TAG, "loadAd onFailure");
        // Cleared so that an ad from an earlier load no longer counts as available.
        video.isAdAvailable = false;
        video.adListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, 1, "TODO: test error");
    }

    @Override
    public void onResponse(Call<AdResponse> call, Response<AdResponse> response) {
        Log.d(EltetorCustomRewardedVideo.TAG, "loadAd onResponse success: "+response.isSuccessful());
        // Any status other than 200, or an empty body, is reported as no fill with code 1, and no
        // ad is available, as after a transport failure.
        if (!response.isSuccessful() || response.code() != 200 || response.body() == null) {
            video.isAdAvailable = false;
            Log.d(EltetorCustomRewardedVideo.TAG, "loadAd onResponse fail");
            video.adListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, 1, "TODO: test error");
            return;
        }
        // Both fields are set before the listener is called, so showAd finds the URL as soon as
        // success is reported.
        video.isAdAvailable = true;
        video.vastUrl = response.body().getVastUrl();
        Log.d(EltetorCustomRewardedVideo.TAG, "vast url received: "+video.vastUrl);
        video.adListener.onAdLoadSuccess();
    }
}
