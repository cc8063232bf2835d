/*
 * Drives the adapter and the in-game web view end to end under Robolectric and prints each step,
 * so the output reads as a transcript. run points the adapter at a local AdServer through system
 * properties and initialises one adapter twice. It then loads an interstitial, a rewarded video
 * and an unknown unit, and plays both ads through show, which makes the player page's JavaScript
 * calls directly on PlayerJSInterface. inGameWebViews serves a gzipped page from its own
 * HttpServer and walks IGWebView through creation, HTML and URL loads, rendering and unload,
 * reading results from NativePlugin. print counts events, and waitFor spins the main looper until
 * enough have arrived.
 */
package com.ironsource.adapters.custom.eltetor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.eltetor.ingame.webview.IGWebView;
import com.eltetor.stubs.NativePlugin;

import com.eltetor.stubs.AdServer;
import com.ironsource.adapters.custom.eltetor.player.PlayerJSInterface;
import com.ironsource.mediationsdk.adunit.adapter.internal.AdapterAdFullScreenInterface;
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the hosts' parts (the mediation SDK, the ad server's stand-in, the engine's
 * native plug-in's stand-in) and prints what each job does. Run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The settings give this as customNetworkPackage next to the adapter class names, which are
     * classes of this package.
     */
    static final String PACKAGE = "com.ironsource.adapters.custom.eltetor";
    /**
     * Counts printed lines, which waitFor compares against; it is volatile so a print made on
     * another thread is seen by the loop on the test thread.
     */
    static volatile int events = 0;

    static void print(String s) {
        System.out.println(s);
        events++;
    }

    /** Runs the main looper, as Android would, until `count` more events have been printed. */
    static void waitFor(int count) throws InterruptedException {
        // The target is relative to the count at the moment of the call, so a callback that
        // printed before waitFor began does not count; e.g. with events at 7 and count 1 it waits
        // for 8.
        int target = events + count;
        // At most 500 rounds of 10 ms, about five seconds, and on timeout it returns without
        // failing, so a missing callback shows only as a missing line. Idling runs whatever was
        // posted to the main looper, and sleeping gives background network work time to post.
        for (int i = 0; i < 500 && events < target; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs anything posted by the callback that reached the target.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The network's settings as the SDK receives them for a custom network. */
    static NetworkSettings networkSettings() throws Exception {
        // The app-level settings name the network, its package and the adapter class; the
        // interstitial and rewarded settings each carry only their own class name.
        JSONObject app = new JSONObject().put("customNetwork", "Eltetor")
                .put("customNetworkPackage", PACKAGE).put("customNetworkAdapterName", "EltetorCustomAdapter");
        JSONObject interstitial = new JSONObject().put("customNetworkAdapterName", "EltetorCustomInterstitial");
        JSONObject rewarded = new JSONObject().put("customNetworkAdapterName", "EltetorCustomRewardedVideo");
        // The JSON objects go in as the app, rewarded and interstitial settings, in that order,
        // with the last two arguments null.
        return new NetworkSettings("Eltetor", "Eltetor", "Eltetor", "Eltetor", app, rewarded, interstitial, null, null);
    }

    /** A listener of the SDK's type that prints each call, as the SDK would receive it. */
    @SuppressWarnings("unchecked")
    static <T> T printing(Class<T> type, String name) {
        // A dynamic proxy implements every method of the listener interface with one handler, so
        // no listener class is needed per ad type; each call prints name.method[args] and counts
        // as one event.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            print(name + "." + method.getName() + (args == null ? "()" : Arrays.toString(args)));
            // Returning null fits void listener methods; a method returning a primitive would fail
            // when Java unboxes the null.
            return null;
        });
    }

    static AdData adData(String key, Object value) {
        Map<String, Object> config = Collections.singletonMap(key, value);
        // The first AdData argument is null and the extra map is empty; the calls here pass their
        // input, such as apiKey or adUnitId, through this one config entry.
        return new AdData(null, config, Collections.emptyMap());
    }

    /** Shows an ad; the page's and the player's calls are made here, as the WebView would make them. */
    static void show(Activity activity, AdapterAdFullScreenInterface unit, Object listener, boolean rewarded) {
        // showAd starts the player activity with an intent; Robolectric only records that intent,
        // so it is read back here and the activity is built from it by hand.
        unit.showAd(null, (AdapterAdListener) listener);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        print("started " + intent.getComponent().getShortClassName() + " VAST_URL=" + intent.getStringExtra("VAST_URL")
                + " IS_REWARDED=" + intent.getBooleanExtra("IS_REWARDED", false));
        Activity player = Robolectric.buildActivity(EltetorInterstitialActivity.class, intent).setup().get();
        // The player's WebView is the first child of the content view, the same lookup
        // AdapterTest.webView uses.
        WebView webView = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        print("web view loaded " + shadowOf(webView).getLastLoadedUrl());
        // Finishing the player asset page makes the activity send the WebView a javascript: URL
        // that carries VAST_URL, which the next print shows.
        webView.getWebViewClient().onPageFinished(webView, "file:///android_asset/EltetorVASTPlayer.html");
        print("page finished, web view told " + shadowOf(webView).getLastLoadedUrl());
        PlayerJSInterface.INSTANCE.onAdLoaded();
        // Play is requested only once both loaded and ready have arrived; the idle runs the posted
        // call, after which the last URL is the AdPlay call.
        PlayerJSInterface.INSTANCE.onPlayerReady();
        shadowOf(Looper.getMainLooper()).idle();
        print("loaded and ready, web view told " + shadowOf(webView).getLastLoadedUrl());
        // These are the player's playback events in the order a page would report them; the
        // listener lines printed show which of them reach the SDK, such as impression arriving as
        // onAdOpened.
        PlayerJSInterface.INSTANCE.onAdStarted();
        PlayerJSInterface.INSTANCE.onAdImpression();
        PlayerJSInterface.INSTANCE.onAdVideoStart();
        // A rewarded video ends by completing, which rewards; the interstitial is clicked instead,
        // which reports a click.
        if (rewarded) {
            PlayerJSInterface.INSTANCE.onAdVideoComplete();
        } else {
            PlayerJSInterface.INSTANCE.onAdClickThru();
            // The click URL is handed to the client as a navigation; the print then shows the
            // intent, if any, that the player started for it outside the WebView.
            webView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/click");
            print("click-through opens outside: " + shadowOf(player).getNextStartedActivity());
        }
        // Stopping closes the ad and finishes the player activity, as the final print confirms.
        PlayerJSInterface.INSTANCE.onAdStopped();
        print("player activity finishing: " + player.isFinishing());
    }

    @Test
    public void run() throws Exception {
        // The server accepts this API key and these two unit IDs; a unit it does not know, like
        // unknown-unit below, gets no fill.
        AdServer server = new AdServer("demo-api-key", "interstitial-1", "rewarded-1");
        // The adapter takes its base URL and connectivity probe target from these properties, so
        // all its traffic goes to the local server; they are set before init.
        System.setProperty("eltetor.baseUrl", server.url());
        System.setProperty("eltetor.probeHost", "127.0.0.1");
        System.setProperty("eltetor.probePort", String.valueOf(server.port()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        print("== A1 init");
        NetworkSettings settings = networkSettings();
        // An interstitial built from the settings hands back the network adapter kept for this
        // network name; the units made below use the same settings and so share it.
        EltetorCustomAdapter adapter = new EltetorCustomInterstitial(settings).getNetworkAdapter();
        print("adapter from the SDK's lookup: " + adapter);
        NetworkInitializationListener initListener = printing(NetworkInitializationListener.class, "init");
        AdData initData = adData("apiKey", "demo-api-key");
        adapter.init(initData, activity, initListener);
        waitFor(1);
        // A second init on an initialised adapter reports success again without sending another
        // request, so the server list printed below holds one entry.
        adapter.init(initData, activity, initListener);
        waitFor(1);
        print("the server received: " + server.received);

        print("== A2, A3 load");
        EltetorCustomInterstitial interstitial = new EltetorCustomInterstitial(settings);
        EltetorCustomRewardedVideo rewarded = new EltetorCustomRewardedVideo(settings);
        AdapterAdFullScreenInterface sdkInterstitial = interstitial;
        AdapterAdFullScreenInterface sdkRewarded = rewarded;
        // Each load waits for one listener line, the success or failure of that load.
        sdkInterstitial.loadAd(adData("adUnitId", "interstitial-1"), activity,
                printing(InterstitialAdListener.class, "interstitial"));
        waitFor(1);
        sdkRewarded.loadAd(adData("adUnitId", "rewarded-1"), activity,
                printing(RewardedVideoAdListener.class, "rewarded"));
        waitFor(1);
        // vastUrl is the address the player later receives as VAST_URL.
        print("interstitial available " + sdkInterstitial.isAdAvailable(null) + ", VAST URL " + interstitial.vastUrl);
        print("rewarded available " + sdkRewarded.isAdAvailable(null) + ", VAST URL " + rewarded.vastUrl);
        // The load for an unknown unit still sends its request and then fails with no fill; the
        // last received request is printed to show it.
        EltetorCustomInterstitial unknown = new EltetorCustomInterstitial(settings);
        ((AdapterAdFullScreenInterface) unknown).loadAd(adData("adUnitId", "unknown-unit"), activity,
                printing(InterstitialAdListener.class, "unknown unit"));
        waitFor(1);
        print("the server received: " + server.received.get(server.received.size() - 1));

        print("== A4, A6 show the interstitial");
        show(activity, sdkInterstitial, printing(InterstitialAdListener.class, "interstitial"), false);
        print("== A5, A6 show the rewarded video");
        show(activity, sdkRewarded, printing(RewardedVideoAdListener.class, "rewarded"), true);
        // Stopped before the web-view half, which uses its own server.
        server.stop();

        inGameWebViews(activity);
    }

    /** Does the engine's part on one activity; NativePlugin keeps what the native side is handed. */
    static void inGameWebViews(Activity activity) throws Exception {
        // Port 0 asks for any free loopback port, read back below for the page URL. Every path
        // gets the same gzipped Latin-1 page, whose é is a single byte, so decoding with the wrong
        // charset or without unzipping shows up in the printed body.
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", exchange -> {
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
                gzip.write("<html><head><title>ad</title></head><body>caf\u00e9</body></html>".getBytes("ISO-8859-1"));
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // The length sent is that of the compressed bytes, since the body is written as they
            // are.
            exchange.sendResponseHeaders(200, gzipped.size());
            exchange.getResponseBody().write(gzipped.toByteArray());
            exchange.close();
        });
        pages.start();
        String pageUrl = "http://127.0.0.1:" + pages.getAddress().getPort() + "/ad.html";

        print("== B1 globalInit");
        // The render scheduler animates forever: frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
        IGWebView.globalInit(activity);
        // frames lets the work that globalInit posted run before the user agent is read from
        // NativePlugin.
        frames();
        print("user agent handed to the engine: " + NativePlugin.userAgent);

        print("== B2 tCreateWebView on slots 0 and 1");
        IGWebView.tCreateWebView(0);
        IGWebView.tCreateWebView(1);
        frames();
        ViewGroup content = activity.findViewById(android.R.id.content);
        IGWebView html = null, url = null;
        // Slots are matched to views by their order among the content's IGWebView children: the
        // first is taken as slot 0 and the next as slot 1, which relies on the views being added
        // in creation order.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof IGWebView) {
                if (html == null) html = (IGWebView) content.getChildAt(i); else url = (IGWebView) content.getChildAt(i);
            }
        }
        print("states: " + states());

        print("== B3 tLoadHTML on slot 0");
        // 300 by 250 sets the bitmap size; the HTML is loaded under its own base URL with the
        // style patch inserted after head, as the next print shows.
        IGWebView.tLoadHTML(0, 300, 250, "<html><head></head><body>ad</body></html>", "creative-html");
        frames();
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(html).getLastLoadDataWithBaseURL();
        print("loaded under " + load.baseUrl + ": " + load.data);
        print("states: " + states());
        // Only a finish for that same base URL marks the slot AD_LOADED.
        html.getWebViewClient().onPageFinished(html, load.baseUrl);
        print("page finished, states: " + states());

        print("== B4 tLoadURL on slot 1: " + pageUrl);
        IGWebView.tLoadURL(1, 320, 480, pageUrl, "creative-url");
        frames();
        print("web view told " + shadowOf(url).getLastLoadedUrl());
        // The client fetches the page itself: the response printed is unzipped and patched, and it
        // keeps the server's charset, so the é decodes correctly.
        WebResourceResponse page = url.getWebViewClient().shouldInterceptRequest(url, pageUrl);
        print("intercepted: " + page.getStatusCode() + " " + page.getMimeType() + " " + page.getEncoding() + " "
                + page.getResponseHeaders() + " "
                + new String(page.getData().readAllBytes(), page.getEncoding()));
        // A favicon request is answered with an empty body, printed as zero bytes.
        WebResourceResponse favicon = url.getWebViewClient().shouldInterceptRequest(url, pageUrl.replace("ad.html", "favicon.ico"));
        print("favicon: " + favicon.getMimeType() + ", " + favicon.getData().available() + " bytes");
        // The page start names the URL that the finish is matched against.
        url.getWebViewClient().onPageStarted(url, pageUrl, null);
        url.getWebViewClient().onPageFinished(url, pageUrl);
        print("page finished, states: " + states());

        print("== B5 rendering");
        // Drawing marks the view redrawn, and the scheduler renders only loaded, redrawn views;
        // the 300 ms advance gives it ticks to do so. Slot 1 was never redrawn.
        html.draw(new Canvas(Bitmap.createBitmap(300, 250, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        print("after a redraw and a scheduler tick, frames: slot 0 " + NativePlugin.frames[0] + ", slot 1 " + NativePlugin.frames[1]);
        html.draw(new Canvas(Bitmap.createBitmap(300, 250, Bitmap.Config.ARGB_8888)));
        // tRenderFrame asks for a render on demand instead of waiting for a tick.
        IGWebView.tRenderFrame(0);
        frames();
        print("after tRenderFrame, frames: slot 0 " + NativePlugin.frames[0]);
        // Hands the last rendered bitmap, sized by tLoadHTML's 300 by 250, to NativePlugin.
        IGWebView.updateBitmap(0, true);
        Bitmap bitmap = NativePlugin.bitmaps[0];
        print("updateBitmap handed over " + bitmap.getWidth() + "x" + bitmap.getHeight());
        // An interval of 0 stops automatic renders for slot 0, so the count stays the same despite
        // the redraw and a second of ticks.
        IGWebView.setAutoUpdateInterval(0, 0);
        html.draw(new Canvas(Bitmap.createBitmap(300, 250, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        print("interval 0, after a redraw and ticks, frames: slot 0 " + NativePlugin.frames[0]);

        print("== B6 tUnload on slot 0");
        // Unloading sends the view to about:blank and drops the ad flags, keeping READY and
        // BITMAP_READY.
        IGWebView.tUnload(0);
        frames();
        print("web view told " + shadowOf(html).getLastLoadedUrl() + ", states: " + states());
        // Releases the activity that IGWebView holds; errors lists the failures reported to the
        // native side during the run.
        IGWebView.globalFree();
        print("errors reported: " + NativePlugin.errors);
        pages.stop(0);
    }

    /** Lets the main thread run for a few frames, as it would on a device. */
    static void frames() {
        // With the choreographer paused, moving the clock on by 50 ms is what runs frame callbacks
        // and delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static String states() {
        // Decodes each slot's state bits as NativePlugin records them.
        return "slot 0 " + flags(NativePlugin.state[0]) + ", slot 1 " + flags(NativePlugin.state[1]);
    }

    static String flags(int state) {
        String[] names = {"LOADING", "READY", "BITMAP_READY", "", "AD_LOADED", "", "", "AD_CHANGE_DETECTED",
                "AD_LOAD_FAILED", "AD_CRASHED", "AD_KILLED"};
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Bit i of the state maps to names[i]; e.g. state 19 has bits 0, 1 and 4 set and
            // prints LOADING|READY|AD_LOADED, while state 0 prints a dash.
            if ((state & (1 << i)) != 0) b.append(b.length() == 0 ? "" : "|").append(names[i]);
        }
        return b.length() == 0 ? "-" : b.toString();
    }
}
