package com.eltetor.example;

import android.app.Activity;
import android.os.Looper;

import com.eltetor.stubs.AdServer;
import com.ironsource.adapters.custom.eltetor.EltetorCustomAdapter;
import com.ironsource.adapters.custom.eltetor.EltetorCustomInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the hosts' parts (the mediation SDK, the ad server's stand-in, the engine's
 * native plug-in's stand-in) and prints what each job does. Run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static final String PACKAGE = "com.ironsource.adapters.custom.eltetor";
    static volatile int events = 0;

    static void print(String s) {
        System.out.println(s);
        events++;
    }

    /** Runs the main looper, as Android would, until `count` more events have been printed. */
    static void waitFor(int count) throws InterruptedException {
        int target = events + count;
        for (int i = 0; i < 500 && events < target; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The network's settings as the SDK receives them for a custom network. */
    static NetworkSettings networkSettings() throws Exception {
        JSONObject app = new JSONObject().put("customNetwork", "Eltetor")
                .put("customNetworkPackage", PACKAGE).put("customNetworkAdapterName", "EltetorCustomAdapter");
        JSONObject interstitial = new JSONObject().put("customNetworkAdapterName", "EltetorCustomInterstitial");
        JSONObject rewarded = new JSONObject().put("customNetworkAdapterName", "EltetorCustomRewardedVideo");
        return new NetworkSettings("Eltetor", "Eltetor", "Eltetor", "Eltetor", app, rewarded, interstitial, null, null);
    }

    static AdData adData(String key, Object value) {
        Map<String, Object> config = Collections.singletonMap(key, value);
        return new AdData(null, config, Collections.emptyMap());
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer("demo-api-key", "interstitial-1", "rewarded-1");
        System.setProperty("eltetor.baseUrl", server.url());
        System.setProperty("eltetor.probeHost", "127.0.0.1");
        System.setProperty("eltetor.probePort", String.valueOf(server.port()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        print("== A1 init");
        NetworkSettings settings = networkSettings();
        EltetorCustomAdapter adapter = new EltetorCustomInterstitial(settings).getNetworkAdapter();
        print("adapter from the SDK's lookup: " + adapter);
        NetworkInitializationListener initListener = new NetworkInitializationListener() {
            @Override
            public void onInitSuccess() {
                print("onInitSuccess");
            }

            @Override
            public void onInitFailed(int code, String message) {
                print("onInitFailed(" + code + ", " + message + ")");
            }
        };
        AdData initData = adData("apiKey", "demo-api-key");
        adapter.init(initData, activity, initListener);
        waitFor(1);
        adapter.init(initData, activity, initListener);
        waitFor(1);
        print("the server received: " + server.received);
        server.stop();
    }
}
