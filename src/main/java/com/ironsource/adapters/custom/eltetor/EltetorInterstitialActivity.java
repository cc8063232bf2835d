package com.ironsource.adapters.custom.eltetor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.ironsource.adapters.custom.eltetor.player.EltetorWebView;
import com.ironsource.adapters.custom.eltetor.player.PlayerJSInterface;
import com.ironsource.adapters.custom.eltetor.player.VastPlayerAdCloseListener;
import com.ironsource.adapters.custom.eltetor.utils.ConstantsKt;

/**
 * Full-screen host for the web VAST player. It reads the VAST_URL and IS_REWARDED extras and
 * finishes when the player reports close.
 */
public class EltetorInterstitialActivity extends Activity implements VastPlayerAdCloseListener {

    private static final String TAG = "BDK_" + EltetorInterstitialActivity.class.getSimpleName();
    EltetorWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        String vastUrl = getIntent().getStringExtra(ConstantsKt.EXTRA_VAST_URL);
        // Without the extra, the ad plays as non-rewarded.
        boolean isRewarded = getIntent().getBooleanExtra(ConstantsKt.EXTRA_IS_REWARDED, false);
        webView = new EltetorWebView(this, PlayerJSInterface.INSTANCE, vastUrl, isRewarded);
        // The JS interface is a shared singleton, so each new activity replaces the close
        // listener. Only the latest activity receives onAdClosed; onDestroy removes it.
        PlayerJSInterface.INSTANCE.setAdCloseListener(this);

        setContentView(webView);

    }

    @Override
    protected void onResume() {
        // webView is null after onAdClosed, and lifecycle callbacks can still arrive while the
        // activity finishes.
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the web view history and never finishes the activity, so the ad
        // closes only through the player. Once it has closed, back does nothing.
        if (webView != null) {
            webView.goBack();
        }
    }

    @Override
    public void onAdClosed() {
        Log.d(TAG, "received onAdClosed; closing activity");
        // Cleared so lifecycle callbacks during finishing skip the web view. It is destroyed on the
        // UI thread, as this call comes from the player's script.
        final EltetorWebView closed = webView;
        webView = null;
        runOnUiThread(closed::destroy);
        finish();
    }

    @Override
    protected void onDestroy() {
        // A player destroyed before the ad closed leaves neither itself nor its web view on the
        // shared interface.
        PlayerJSInterface.INSTANCE.removeAdCloseListener(this);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
