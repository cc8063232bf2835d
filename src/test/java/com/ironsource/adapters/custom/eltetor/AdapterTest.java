/*
 * Tests the mediation adapter against a local AdServer whose base URL and connectivity probe are
 * set through system properties in setUp. A proxy records every listener call, of any listener
 * type, into one thread-safe list, calls, and await idles the main looper until the list reaches a
 * count, so tests assert on the order of callbacks. Each test gets a fresh network name and so a
 * fresh adapter. init goes through the adapter taken from an interstitial's settings, while load
 * and show go through the SDK's full-screen interface. The show helper drives the player activity
 * and PlayerJSInterface as the player page would.
 */
package com.ironsource.adapters.custom.eltetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.eltetor.stubs.AdServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ironsource.adapters.custom.eltetor.player.PlayerJSInterface;
import com.ironsource.mediationsdk.adunit.adapter.internal.AdapterAdFullScreenInterface;
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import eu.minotra.footballcup2018.gplay.BuildConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

    static final String PLAYER_PAGE = "file:///android_asset/EltetorVASTPlayer.html";
    /**
     * Static so it keeps counting across test instances, since JUnit creates a new instance for
     * each test.
     */
    static int networks = 0;

    AdServer server;
    Activity activity;
    NetworkSettings settings;
    /**
     * Copy-on-write so callbacks may add from other threads while the test reads it.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server accepts API key key and unit unit; the other key and unit used here are
        // refused or get no fill.
        server = new AdServer("key", "unit");
        System.setProperty("eltetor.baseUrl", server.url());
        System.setProperty("eltetor.probeHost", "127.0.0.1");
        // The probe targets this server's port; one test points it at a closed port instead.
        System.setProperty("eltetor.probePort", String.valueOf(server.port()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK keeps one adapter per network name: a new name gives a new adapter.
        String name = "Eltetor" + networks++;
        JSONObject app = new JSONObject().put("customNetwork", name)
                .put("customNetworkPackage", getClass().getPackage().getName())
                .put("customNetworkAdapterName", "EltetorCustomAdapter");
        // The rewarded and interstitial settings are empty; the adapter class name comes from the
        // app settings.
        settings = new NetworkSettings(name, name, name, name, app, new JSONObject(), new JSONObject(), null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    <T> T recording(Class<T> type) {
        // Each call is stored as its method name plus arguments, e.g.
        // onAdLoadFailed[ADAPTER_ERROR_TYPE_NO_FILL, 1, ...]; the proxy returns the list's add
        // result, which void methods ignore.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                calls.add(method.getName() + (args == null ? "" : Arrays.toString(args))));
    }

    void await(int count) throws InterruptedException {
        // Up to 500 rounds of idling and 10 ms sleeps, then a failure listing the calls so far if
        // the count was not reached.
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waiting for " + count + " calls: " + calls, calls.size() >= count);
    }

    static AdData adData(String key, String value) {
        return new AdData(null, Collections.singletonMap(key, value), Collections.emptyMap());
    }

    EltetorCustomAdapter init(String apiKey) throws InterruptedException {
        EltetorCustomAdapter adapter = new EltetorCustomInterstitial(settings).getNetworkAdapter();
        adapter.init(adData("apiKey", apiKey), activity, recording(NetworkInitializationListener.class));
        // Waits for exactly one new call, the init result.
        await(calls.size() + 1);
        return adapter;
    }

    @Test
    public void initSendsAppAndDeviceDetailsOnceAndSucceeds() throws Exception {
        EltetorCustomAdapter adapter = init("key");
        assertEquals(Collections.singletonList("onInitSuccess"), calls);
        assertEquals(1, server.received.size());
        AdServer.Received request = server.received.get(0);
        // One init request, to the init path, carrying the API key.
        assertEquals("/ironsource-adapter/init", request.path);
        assertEquals("key", request.apiKey);
        JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
        // The adapter version is fixed, while the app version and bundle come from the app's
        // BuildConfig.
        assertEquals("1.0.1", body.get("adapter_version").getAsString());
        assertEquals(BuildConfig.VERSION_NAME, body.get("app_version").getAsString());
        assertEquals(BuildConfig.APPLICATION_ID, body.get("app_bundle").getAsString());
        JsonObject device = body.getAsJsonObject("device");
        assertTrue(device.getAsJsonObject("screen").get("width").getAsInt() > 0);
        assertFalse(device.get("user_agent").getAsString().isEmpty());
        assertFalse(device.get("connection_type").getAsString().isEmpty());

        // The second init answers at once, with no waiting, and sends no request.
        adapter.init(adData("apiKey", "key"), activity, recording(NetworkInitializationListener.class));
        assertEquals(Arrays.asList("onInitSuccess", "onInitSuccess"), calls);
        assertEquals(1, server.received.size());
    }

    @Test
    public void initFailsWhenTheServerRefusesTheKey() throws Exception {
        init("other key");
        assertEquals(1, server.received.size());
        // A refused key still costs one request and fails init with code 1002.
        assertEquals("onInitFailed[1002, TODO: test error]", calls.get(0));
    }

    @Test
    public void initFailsWithoutConnectivityAndSendsNothing() throws Exception {
        // Binding port 0 and closing it leaves a port that is likely closed while the probe runs,
        // so connectivity fails before any request is sent.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("eltetor.probePort", String.valueOf(closed.getLocalPort()));
        }
        init("key");
        assertEquals("onInitFailed[1002, TODO: test error]", calls.get(0));
        assertTrue(server.received.isEmpty());
    }

    void assertLoaded(AdapterAdFullScreenInterface unit, String vastUrl) {
        // The newest call must be the load's success, and the last request must be the VAST ad
        // request for unit unit.
        assertEquals("onAdLoadSuccess", calls.get(calls.size() - 1));
        assertTrue(unit.isAdAvailable(null));
        AdServer.Received request = server.received.get(server.received.size() - 1);
        assertEquals("/vast/ad", request.path);
        JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
        assertEquals("unit", body.get("ad_unit_id").getAsString());
        assertEquals("eu.minotra.footballcup2018.gplay", body.get("app_bundle").getAsString());
        assertTrue(body.getAsJsonObject("device").has("screen"));
        // The VAST URL that the player will get points into the server's vast path.
        assertTrue(vastUrl, vastUrl.startsWith(server.url() + "vast/"));
    }

    @Test
    public void interstitialLoads() throws Exception {
        init("key");
        EltetorCustomInterstitial interstitial = new EltetorCustomInterstitial(settings);
        ((AdapterAdFullScreenInterface) interstitial).loadAd(adData("adUnitId", "unit"), activity,
                recording(InterstitialAdListener.class));
        // Two calls: the init success and the load result.
        await(2);
        assertLoaded(interstitial, interstitial.vastUrl);
    }

    @Test
    public void rewardedVideoLoads() throws Exception {
        init("key");
        EltetorCustomRewardedVideo rewarded = new EltetorCustomRewardedVideo(settings);
        ((AdapterAdFullScreenInterface) rewarded).loadAd(adData("adUnitId", "unit"), activity,
                recording(RewardedVideoAdListener.class));
        await(2);
        assertLoaded(rewarded, rewarded.vastUrl);
    }

    @Test
    public void noFillAndTransportFailureBothClearAvailability() throws Exception {
        init("key");
        AdapterAdFullScreenInterface interstitial = new EltetorCustomInterstitial(settings);
        InterstitialAdListener listener = recording(InterstitialAdListener.class);
        interstitial.loadAd(adData("adUnitId", "unit"), activity, listener);
        await(2);
        interstitial.loadAd(adData("adUnitId", "unknown"), activity, listener);
        await(3);
        // The unknown unit's load, the third call, fails with NO_FILL code 1 and clears the
        // earlier ad's availability.
        assertEquals("onAdLoadFailed[ADAPTER_ERROR_TYPE_NO_FILL, 1, TODO: test error]", calls.get(2));
        assertFalse(interstitial.isAdAvailable(null));

        interstitial.loadAd(adData("adUnitId", "unit"), activity, listener);
        await(4);
        // After a good load, stopping the server makes the next request fail, and that failure is
        // reported just like no fill.
        server.stop();
        interstitial.loadAd(adData("adUnitId", "unit"), activity, listener);
        await(5);
        assertEquals("onAdLoadFailed[ADAPTER_ERROR_TYPE_NO_FILL, 1, TODO: test error]", calls.get(4));
        assertFalse(interstitial.isAdAvailable(null));
    }

    /** Loads, shows, and returns the player activity with the intent that started it. */
    ActivityController<EltetorInterstitialActivity> show(AdapterAdFullScreenInterface unit, Object listener,
                                                         boolean rewarded) throws Exception {
        init("key");
        unit.loadAd(adData("adUnitId", "unit"), activity, (AdapterAdListener) listener);
        await(2);
        unit.showAd(null, (AdapterAdListener) listener);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EltetorInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        String vastUrl = intent.getStringExtra("VAST_URL");
        assertTrue(vastUrl, vastUrl.startsWith(server.url()));
        // The default is the opposite of the expected value, so a missing extra fails the
        // assertion.
        assertEquals(rewarded, intent.getBooleanExtra("IS_REWARDED", !rewarded));
        ActivityController<EltetorInterstitialActivity> player =
                Robolectric.buildActivity(EltetorInterstitialActivity.class, intent).setup();
        WebView webView = webView(player.get());
        webView.getWebViewClient().onPageFinished(webView, PLAYER_PAGE);
        // The finished player page is told that it runs on Android and to load the VAST URL.
        assertEquals("javascript:SetIsAndroid(true); AdLoad(\"" + vastUrl + "\");", shadowOf(webView).getLastLoadedUrl());
        PlayerJSInterface.INSTANCE.onAdLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        // onAdLoaded alone must not start play; play also needs the player to be ready.
        assertFalse(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:AdPlay"));
        PlayerJSInterface.INSTANCE.onPlayerReady();
        shadowOf(Looper.getMainLooper()).idle();
        // AdPlay is told whether the ad is rewarded.
        assertEquals("javascript:AdPlay(" + rewarded + ");", shadowOf(webView).getLastLoadedUrl());
        return player;
    }

    static WebView webView(Activity player) {
        return (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void interstitialShowsInThePlayerAndReportsItsEvents() throws Exception {
        ActivityController<EltetorInterstitialActivity> player =
                show(new EltetorCustomInterstitial(settings), recording(InterstitialAdListener.class), false);
        // Pausing the activity pauses the player through AdPause.
        player.pause();
        assertEquals("javascript:AdPause();", shadowOf(webView(player.get())).getLastLoadedUrl());
        player.resume();
        // The back press, impression and click all leave the player open, as checked below.
        player.get().onBackPressed();
        PlayerJSInterface.INSTANCE.onAdImpression();
        PlayerJSInterface.INSTANCE.onAdClickThru();
        assertFalse(player.get().isFinishing());
        PlayerJSInterface.INSTANCE.onAdStopped();
        // Past the init and load results, impression, click and stop map to opened, clicked and
        // closed, and stop also finishes the player.
        assertEquals(Arrays.asList("onAdOpened", "onAdClicked", "onAdClosed"), calls.subList(2, calls.size()));
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void rewardedVideoShowsInThePlayerAndRewardsOnCompletion() throws Exception {
        ActivityController<EltetorInterstitialActivity> player =
                show(new EltetorCustomRewardedVideo(settings), recording(RewardedVideoAdListener.class), true);
        PlayerJSInterface.INSTANCE.onAdImpression();
        PlayerJSInterface.INSTANCE.onAdVideoComplete();
        PlayerJSInterface.INSTANCE.onAdStopped();
        // Completion arrives as onAdRewarded between opened and closed.
        assertEquals(Arrays.asList("onAdOpened", "onAdRewarded", "onAdClosed"), calls.subList(2, calls.size()));
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void playerErrorsFailTheShowOrTheLoad() throws Exception {
        ActivityController<EltetorInterstitialActivity> player =
                show(new EltetorCustomInterstitial(settings), recording(InterstitialAdListener.class), false);
        PlayerJSInterface.INSTANCE.onAdError("media error");
        // A player error during a show fails the show with code 1 and the message, and closes the
        // player.
        assertEquals("onAdShowFailed[1, onAdShowFailed media error]", calls.get(2));
        assertTrue(player.get().isFinishing());

        AdapterAdFullScreenInterface rewarded = new EltetorCustomRewardedVideo(settings);
        rewarded.loadAd(adData("adUnitId", "unit"), activity, recording(RewardedVideoAdListener.class));
        // Four calls: init, the interstitial load, the show failure and the rewarded load.
        await(4);
        rewarded.showAd(null, recording(RewardedVideoAdListener.class));
        player = Robolectric.buildActivity(EltetorInterstitialActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // A load error from the player, before its page finished, fails the load as NO_FILL code 2
        // rather than failing the show.
        PlayerJSInterface.INSTANCE.onAdLoadError("no media file");
        assertEquals("onAdLoadFailed[ADAPTER_ERROR_TYPE_NO_FILL, 2, no media file]", calls.get(4));
        assertTrue(player.get().isFinishing());
    }
}
