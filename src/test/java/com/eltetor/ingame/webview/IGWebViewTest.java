/*
 * Tests IGWebView's slot API against NativePlugin, which records the state flags, frames, bitmaps
 * and errors handed to the native side. setUp resets the static slot array, the scheduler and the
 * plug-in records, then initialises on a fresh activity and creates slot 0, so each test starts
 * from one ready, empty view. Tests call WebViewClient callbacks directly and move the paused
 * main-looper clock with frames so that scheduled renders run. The cases cover creation, HTML
 * patching and load tracking, fetching URL pages, render scheduling and bitmap hand-over, killing
 * slow ads, the update interval, and unload.
 */
package com.eltetor.ingame.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.eltetor.stubs.NativePlugin;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import static com.eltetor.ingame.webview.IGWebView.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IGWebViewTest {

    /**
     * The markup that patchHTML inserts; expected pages are built around it.
     */
    static final String PATCH = WebViewEnv.get();
    Activity activity;
    HttpServer pages;

    @Before
    public void setUp() {
        // The scheduler animates forever: frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
        // IGWebView's state is static and survives between tests, and globalInit keeps an existing
        // scheduler, so clearing it here makes each test start its own.
        sTimeAnim = null;
        NativePlugin.reset();
        Arrays.fill(sWebViews, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        globalInit(activity);
        tCreateWebView(0);
        frames(50);
    }

    @After
    public void tearDown() {
        // Cancelled here because the scheduler never stops on its own.
        sTimeAnim.cancel();
        if (pages != null) pages.stop(0);
    }

    static void frames(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean has(int slot, int flag) {
        return (NativePlugin.state[slot] & flag) != 0;
    }

    static WebViewClient client(int slot) {
        return sWebViews[slot].getWebViewClient();
    }

    static String loadHTML(int slot, String html) {
        tLoadHTML(slot, 300, 250, html, "creative");
        frames(50);
        // Returns the base URL the HTML was loaded under; a finish for that URL marks the ad
        // loaded.
        return shadowOf(sWebViews[slot]).getLastLoadDataWithBaseURL().baseUrl;
    }

    static void redraw(int slot) {
        // Drawing marks the view as redrawn, which the scheduler needs before it renders; a 1 by 1
        // canvas is enough for that.
        sWebViews[slot].draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void globalInitHandsOverTheUserAgentAndStartsOneScheduler() {
        assertNotNull(NativePlugin.userAgent);
        assertTrue(sTimeAnim.isRunning());
        Object scheduler = sTimeAnim;
        // A second globalInit, even with extra arguments, keeps the running scheduler instead of
        // starting another.
        globalInit(activity, 100, 5000);
        frames(50);
        assertSame(scheduler, sTimeAnim);
        globalFree();
        assertNull(sActivity);
    }

    @Test
    public void createAttachesAReadyView() {
        // Exactly READY, with no load flags, right after creation.
        assertEquals(STATE_FLAG_WEBVIEW_READY, NativePlugin.state[0]);
        assertSame(activity, sWebViews[0].getContext());
        assertNotNull(sWebViews[0].getParent());
        // The one globalInit reported one main-thread initialisation.
        assertEquals(1, NativePlugin.mainThreadInits);
    }

    @Test
    public void htmlLoadPatchesAndTracksItsOwnURL() {
        String proxy = loadHTML(0, "<html><head></head><body>ad</body></html>");
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(sWebViews[0]).getLastLoadDataWithBaseURL();
        // The base URL is a fixed prefix followed by a fragment.
        assertTrue(proxy, proxy.startsWith("https://ingame.eltetor.com/#"));
        assertEquals("<html><head>" + PATCH + "</head><body>ad</body></html>", load.data);
        assertTrue(has(0, STATE_FLAG_BITMAP_READY));
        assertEquals(300, sWebViews[0].mBitmapR.getWidth());

        // A finish for any other URL leaves AD_LOADED unset.
        client(0).onPageFinished(sWebViews[0], "https://other.example/");
        assertFalse(has(0, STATE_FLAG_AD_LOADED));
        client(0).onPageFinished(sWebViews[0], proxy);
        assertTrue(has(0, STATE_FLAG_AD_LOADED));

        proxy = loadHTML(0, "<p>ad</p>");
        // An error for the page's own URL turns its later finish into AD_LOAD_FAILED instead of
        // AD_LOADED.
        client(0).onReceivedError(sWebViews[0], -2, "failed", proxy);
        client(0).onPageFinished(sWebViews[0], proxy);
        assertTrue(has(0, STATE_FLAG_AD_LOAD_FAILED));
        assertFalse(has(0, STATE_FLAG_AD_LOADED));

        IGWebView crashed = sWebViews[0];
        setAutoUpdateInterval(0, 0);
        // A render process crash sets AD_CRASHED and clears AD_LOAD_FAILED; the interval was set
        // to 0 first so the replacement view can be checked for inheriting it.
        client(0).onRenderProcessGone(crashed, null);
        assertTrue(has(0, STATE_FLAG_AD_CRASHED));
        assertFalse(has(0, STATE_FLAG_AD_LOAD_FAILED));
        // The dead view is never used again: the slot holds a fresh one with the same interval.
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertNull(crashed.getParent());
        assertNotSame(crashed, sWebViews[0]);
        assertNotNull(sWebViews[0].getParent());
        assertEquals(0, sWebViews[0].autoUpdateInterval_ms.get());
    }

    @Test
    public void patchGoesBeforeHeadElseBodyElseAfterDoctypeElseFirst() {
        assertEquals("<head>" + PATCH + "</head><body></body>", patchHTML("<head></head><body></body>"));
        assertEquals("<body>" + PATCH + "</body>", patchHTML("<body></body>"));
        // Order of preference: after the head tag, else after body, else after the doctype, else
        // at the very start.
        assertEquals("<!DOCTYPE html><p>" + PATCH, patchHTML("<!DOCTYPE html><p>"));
        assertEquals(PATCH + "<p>", patchHTML("<p>"));
    }

    @Test
    public void urlLoadFetchesRequestsAndPatchesHTML() throws Exception {
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                gzip.write("<head></head>caf\u00e9".getBytes(StandardCharsets.ISO_8859_1));
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=iso-8859-1");
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.getResponseHeaders().set("X-Ad", "1");
            // The 202 status and the extra header check that both are passed through rather than
            // replaced.
            exchange.sendResponseHeaders(202, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        pages.start();
        String url = "http://127.0.0.1:" + pages.getAddress().getPort() + "/ad";
        tLoadURL(0, 320, 480, url, "creative");
        frames(50);
        assertEquals(url, shadowOf(sWebViews[0]).getLastLoadedUrl());
        assertTrue(has(0, STATE_FLAG_BITMAP_READY));

        WebResourceResponse page = client(0).shouldInterceptRequest(sWebViews[0], url);
        assertEquals(202, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // Header lookup ignores case: X-Ad is found as X-ad.
        assertEquals("1", page.getResponseHeaders().get("X-ad"));
        // The body comes back unzipped, patched after head and still in Latin-1, so é is one byte
        // that decodes with ISO-8859-1.
        assertEquals("<head>" + PATCH + "</head>caf\u00e9", new String(page.getData().readAllBytes(), "ISO-8859-1"));
        client(0).onPageFinished(sWebViews[0], url);
        assertTrue(has(0, STATE_FLAG_AD_LOADED));

        // A favicon is answered with an empty body, and a data: URL returns null so the WebView
        // handles it itself.
        assertEquals(0, client(0).shouldInterceptRequest(sWebViews[0], url + "/favicon.ico").getData().available());
        assertNull(client(0).shouldInterceptRequest(sWebViews[0], "data:text/plain,ad"));
        pages.stop(0);
        // With the server stopped the fetch fails; null lets the WebView load on its own, and the
        // failure is reported once.
        assertNull(client(0).shouldInterceptRequest(sWebViews[0], url + "/gone"));
        assertEquals(1, NativePlugin.errors.size());

        // The page starts and finishes under the URL the WebView made of the one requested.
        tUnload(0);
        // The upper-case scheme differs from the URL the callbacks report, and about:blank
        // starting first must not be taken as the ad's page.
        tLoadURL(0, 320, 480, url.replace("http:", "HTTP:"), "creative");
        frames(50);
        client(0).onPageStarted(sWebViews[0], "about:blank", null);
        client(0).onPageStarted(sWebViews[0], url, null);
        client(0).onPageFinished(sWebViews[0], url);
        assertTrue(has(0, STATE_FLAG_AD_LOADED));
    }

    @Test
    public void schedulerRendersOneLoadedRedrawnViewPerTickAndHandsOverTheBitmap() {
        tCreateWebView(1);
        frames(50);
        String[] proxies = {loadHTML(0, "<p>ad</p>"), loadHTML(1, "<p>ad</p>")};
        for (int slot = 0; slot < 2; slot++) {
            client(slot).onPageFinished(sWebViews[slot], proxies[slot]);
            redraw(slot);
        }
        Bitmap written = sWebViews[0].mBitmapW;
        // A scheduler called directly gives exact ticks: each tick renders one loaded, redrawn
        // view, so two ticks render one frame per slot.
        RenderScheduler scheduler = new RenderScheduler();
        scheduler.onTimeUpdate(sTimeAnim, 0, 0);
        assertEquals(1, NativePlugin.frames[0] + NativePlugin.frames[1]);
        scheduler.onTimeUpdate(sTimeAnim, 0, 0);
        assertEquals(1, NativePlugin.frames[0]);
        assertEquals(1, NativePlugin.frames[1]);
        // After a render the written bitmap becomes the read one and a different bitmap takes its
        // place for writing; updateBitmap hands over the read one.
        assertSame(written, sWebViews[0].mBitmapR);
        assertNotSame(written, sWebViews[0].mBitmapW);
        updateBitmap(0, true);
        assertSame(written, NativePlugin.bitmaps[0]);

        // Without a new redraw, 300 ms of ticks add no frame; after one, the next tick renders
        // again.
        frames(300);
        assertEquals(1, NativePlugin.frames[0]);
        redraw(0);
        frames(300);
        assertEquals(2, NativePlugin.frames[0]);
    }

    @Test
    public void anAdAveraging33msOrMoreOverFiveFramesIsKilled() {
        client(0).onPageFinished(sWebViews[0], loadHTML(0, "<p>ad</p>"));
        // Every recorded frame time is 50 ms, above the 33 ms limit, so the next render kills the
        // ad.
        sWebViews[0].totalFramesRendered = 6;
        Arrays.fill(sWebViews[0].lastFrameRenderTime_ms, 50);
        redraw(0);
        tRenderFrame(0);
        frames(16);
        assertTrue(has(0, STATE_FLAG_AD_KILLED));
        // A killed ad is replaced by about:blank, and only one of the two on-demand renders
        // reaches the frame count.
        assertEquals("about:blank", shadowOf(sWebViews[0]).getLastLoadedUrl());
        redraw(0);
        tRenderFrame(0);
        frames(16);
        assertEquals(1, NativePlugin.frames[0]);
    }

    @Test
    public void intervalOfZeroStopsAutomaticRendersButNotOnDemandOnes() {
        client(0).onPageFinished(sWebViews[0], loadHTML(0, "<p>ad</p>"));
        // Interval 0 blocks scheduled renders for 500 ms even after a redraw, yet tRenderFrame
        // still renders one.
        setAutoUpdateInterval(0, 0);
        redraw(0);
        frames(500);
        assertEquals(0, NativePlugin.frames[0]);
        tRenderFrame(0);
        frames(16);
        assertEquals(1, NativePlugin.frames[0]);
    }

    @Test
    public void unloadClearsTheAdAndStopsRendering() {
        client(0).onPageFinished(sWebViews[0], loadHTML(0, "<p>ad</p>"));
        tUnload(0);
        frames(50);
        // Unload leaves exactly READY and BITMAP_READY.
        assertEquals(STATE_FLAG_WEBVIEW_READY | STATE_FLAG_BITMAP_READY, NativePlugin.state[0]);
        assertEquals("about:blank", shadowOf(sWebViews[0]).getLastLoadedUrl());
        // The blank page's finish does not mark an ad loaded, and with nothing loaded neither a
        // redraw nor tRenderFrame renders.
        client(0).onPageFinished(sWebViews[0], "about:blank");
        redraw(0);
        tRenderFrame(0);
        frames(500);
        assertEquals(0, NativePlugin.frames[0]);
        assertFalse(has(0, STATE_FLAG_AD_LOADED));
    }
}
