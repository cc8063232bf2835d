/*
 * Connects a custom ad network to the ironSource mediation SDK. init first waits for a user agent
 * string, then records the app package, screen size and device details. A background thread then
 * sends an init request through a Retrofit service built with the configured apiKey. Only a 200
 * response whose body allows continuing marks the adapter initialized, and later init calls then
 * succeed at once. The interstitial and rewarded units reuse apiService and adRequest, so they
 * need init to have run first.
 */
package com.ironsource.adapters.custom.eltetor;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ironsource.adapters.custom.eltetor.model.AdRequesst;
import com.ironsource.adapters.custom.eltetor.model.Device;
import com.ironsource.adapters.custom.eltetor.model.InitRequest;
import com.ironsource.adapters.custom.eltetor.model.InitResponse;
import com.ironsource.adapters.custom.eltetor.model.Screen;
import com.ironsource.adapters.custom.eltetor.network.ApiClientKt;
import com.ironsource.adapters.custom.eltetor.network.ApiInterface;
import com.ironsource.adapters.custom.eltetor.player.EltetorWebViewKt;
import com.ironsource.adapters.custom.eltetor.utils.ConnectionInfoKt;
import com.ironsource.adapters.custom.eltetor.utils.DisplayInfoKt;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

import java.lang.reflect.Field;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EltetorCustomAdapter extends BaseAdapter {

    private static final String TAG = "BDK_" + EltetorCustomAdapter.class.getSimpleName();

    /**
     * Set only after the server accepts init. Once true, init reports success without fetching a
     * user agent or calling the server.
     */
    boolean bdkInitSuccess = false;

    String baseUrl;
    String appBundle;
    String advertisingId;
    Screen screen;
    /**
     * Built on the init worker thread and sent unchanged with every ad request made afterwards.
     */
    Device device;

    /**
     * Retrofit service bound to baseUrl and the configured apiKey. Both ad unit classes request
     * ads through it, and it is null until init's worker thread has run.
     */
    ApiInterface apiService;

    /**
     * Reads the static VERSION_NAME field of the class named appBundle + ".BuildConfig". For a
     * package "a.b" that is "a.b.BuildConfig". If the class or field is absent or unreadable, the
     * stack trace is printed and the empty string is returned. Before init sets appBundle, the
     * name becomes "null.BuildConfig", which takes the same path.
     */
    String getAppVersion() {
        String appVersion = "";
        try {
            Class c = Class.forName(appBundle+".BuildConfig");
            Field f = c.getDeclaredField("VERSION_NAME");
            appVersion=(String)f.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return appVersion;
    }


    /**
     * The ad request for the ad unit named by the configuration's adUnitId, with the details that
     * init collected.
     */
    AdRequesst adRequest(AdData adData) {
        // getAppVersion repeats the reflection lookup on every ad request.
        return new AdRequesst(adData.getConfiguration().get("adUnitId").toString(), getAdapterVersion(), getAppVersion(), appBundle, device);
    }

    @Override
    public String getNetworkSDKVersion() {
        return "1.0.1";
    }

    @NonNull
    @Override
    public String getAdapterVersion() {
        // Sent as the adapter version in both the init request and each ad request.
        return "1.0.1";
    }

    @Override
    public void init(AdData adData, Context context, NetworkInitializationListener networkInitializationListener) {
        Log.d(TAG, "init EltetorCustomAdapter #"+hashCode());

        // Only a completed success is remembered. A call that arrives while an earlier init is
        // still pending runs the whole sequence again.
        if (bdkInitSuccess) {
            Log.d(TAG, "EltetorCustomAdapter #"+hashCode() + "already init.");
            networkInitializationListener.onInitSuccess();
            return;
        }

        // The rest of init happens in this callback because the Device record sent to the server
        // includes the user agent.
        EltetorWebViewKt.getUserAgent(context, new UserAgentListener() {
            @Override
            public void onUserAgentRetrieved(String userAgent) {
                appBundle = context.getApplicationContext().getPackageName();
                screen = new Screen(DisplayInfoKt.getDisplayWidth(context), DisplayInfoKt.getDisplayHeight(context));
                // A system property can replace the server address. Without it, the built-in
                // default is used.
                baseUrl = System.getProperty("eltetor.baseUrl", "https://server.eltetor.com/");

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The apiKey comes from the ad's configuration and goes only to the
                        // Retrofit service builder, not into the request body.
                        String apiKey = adData.getConfiguration().get("apiKey").toString();
                        advertisingId = IronSource.getAdvertiserId(context);
                        device = new Device(Build.MANUFACTURER, Build.MODEL, "Android", String.valueOf(Build.VERSION.SDK_INT), Locale.getDefault().getLanguage(), ConnectionInfoKt.getCarrierName(context), ConnectionInfoKt.getConnectionType(context), userAgent, advertisingId , screen);

                        InitRequest initRequest = new InitRequest(getAdapterVersion(), getAppVersion(), appBundle, device);

                        Log.d(TAG, initRequest.toString());
                        // Replaced on each init round, so ad loads use the service assigned last.
                        apiService = ApiClientKt.createRetrofitService(context, baseUrl, apiKey, ApiInterface.class);
                        // enqueue returns immediately. The outcome reaches the mediation listener
                        // later through exactly one of the two callbacks below.
                        apiService.init(initRequest).enqueue(new Callback<InitResponse>() {
                            @Override
                            public void onFailure(Call<InitResponse> call, Throwable t) {
                                Log.d(TAG, "Init onFailure");
                                // Transport failures and rejected responses report the same code
                                // 1002. bdkInitSuccess stays false, so a later init tries again.
                                networkInitializationListener.onInitFailed(1002, "TODO: test error");
                            }

                            @Override
                            public void onResponse(Call<InitResponse> call, Response<InitResponse> response) {
                                Log.d(TAG, "Init onResponse success: "+response.isSuccessful());
                                // Even a 200 response with a body fails init unless its
                                // getCanContinue flag is true.
                                if (!response.isSuccessful() || response.code() != 200 || response.body() == null || !response.body().getCanContinue()) {
                                    networkInitializationListener.onInitFailed(1002, "TODO: test error");
                                    return;
                                }
                                // Set before the listener is told, so any init call made from that
                                // notification already takes the early-success path.
                                bdkInitSuccess = true;
                                networkInitializationListener.onInitSuccess();
                            }
                        });
                    }
                }, "BDK Init Thread");
                thread.start();
            }
        });

    }
}
