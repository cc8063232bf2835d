/*
 * Runs a pool of up to 16 WebViews, one per slot, and copies each page into a pair of bitmaps for
 * native code. The page never reaches the screen itself. The public t* entry points post work to
 * the UI thread's looper, where the x* methods load HTML or a URL, reset per-load state and
 * capture frames. The looper runs posted tasks in order, so globalInit and tCreateWebView for a
 * slot must be called before anything else uses that slot. Page callbacks, renderer crashes and
 * slow-frame kills report ad state to native code through changeState flags. A TimeAnimator visits
 * the slots in turn and captures at most one frame per tick. All HTML, whether passed in or
 * fetched through intercepted requests, is patched with WebViewEnv text before the page sees it.
 */
package com.eltetor.ingame.webview;

import android.animation.TimeAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class IGWebView extends WebView {

    static final String TAG = "Eltetor/IGWV";
    /**
     * Used only in log lines and error reports; it is replaced by each load and set to
     * "<unloaded>" by xUnload.
     */
    String mCreativeID = "<unset>";

////////////////////////////////////////////////////////////////////////////////
// local utils

    static void postToUIThread(Runnable r) {
        // Run using the UI thread's message loop
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * The URL that callbacks must report for the current load: the numbered base URL for HTML, the
     * requested or started URL for a URL load, and "about:blank" after an unload.
     */
    String mLastUsedContentID;
    /**
     * Set after a load error, crash, kill or unload, so that a later onPageFinished cannot mark
     * the ad loaded; each new load clears it.
     */
    boolean mDoNotFinish = false;
    /**
     * True only between xLoadURL and the first non-blank onPageStarted.
     */
    boolean mAwaitingStart = false;

    // A URL load takes the URL that the WebView reports when its page starts, as a redirect or the
    // WebView's normalization can change the one requested. The about:blank of an unload or kill
    // may start after a new load was asked for, so it is never taken.
    void onPageStarted(String url) {
        if (mAwaitingStart && !url.equals("about:blank")) {
            mAwaitingStart = false;
            mLastUsedContentID = url;
        }
    }

    // onPageFinished / onReceivedError track the last loaded local HTML / URL
    void onPageFinished(String url) {
        Log.d(TAG, "onPageFinished:" + (mDoNotFinish ? "dnf:" : "") + url);
        // A finish for any other URL is ignored, such as the about:blank of an unload or a page
        // from an earlier load that finishes after a new one began.
        if (mDoNotFinish || !url.equals(mLastUsedContentID)) {
            return;
        }
        onLoaded();
    }

    void onLoadError(String url) {
        // Failing subresources such as images or scripts carry their own URLs and are ignored, so
        // only the main document fails the ad.
        if (url.equals(mLastUsedContentID)) {
            // onPageFinished still fires after a failed load; this flag keeps it from overwriting
            // the failed state with loaded.
            mDoNotFinish = true;
            changeState(mSlot, STATE_MASK_AD, STATE_FLAG_AD_LOAD_FAILED, false);
        }
    }

    void onAdCrash() {
        mDoNotFinish = true;
        changeState(mSlot, STATE_MASK_AD, STATE_FLAG_AD_CRASHED, false);
        // A view whose renderer is gone must not be drawn or loaded again, or the platform ends the
        // app: it is detached and destroyed, and the slot gets a fresh view with the same interval.
        ((ViewGroup) getParent()).removeView(this);
        destroy();
        // The crash time is passed as the request time, so the wait-time log line reads near zero.
        createWebView(mSlot, System.currentTimeMillis());
        // The new view's interval starts at the default, so the crashed view's interval is copied
        // across explicitly.
        sWebViews[mSlot].autoUpdateInterval_ms.set(autoUpdateInterval_ms.get());
    }

    /**
     * Becomes true when the current page finishes, or on unload, and gates mViewUpdatedPostLoad in
     * onDraw.
     */
    boolean mLoaded = false;

    void onLoaded() {
        changeState(mSlot, STATE_MASK_AD, STATE_FLAG_AD_LOADED, false);
        mLoaded = true;
        // Forces a draw with mLoaded already true, so onDraw sets mViewUpdatedPostLoad, which the
        // scheduler waits for before capturing.
        invalidate();
    }


////////////////////////////////////////////////////////////////////////////////

    static final int MAX_WEBVIEWS = 16;

    /**
     * State bits passed to native code through changeState: bits 0 to 2 describe the view and its
     * bitmaps, and bits 4 and 7 to 10 describe the ad.
     */
    static final int STATE_FLAG_WEBVIEW_LOADING = 1 << 0;
    static final int STATE_FLAG_WEBVIEW_READY = 1 << 1;
    static final int STATE_FLAG_BITMAP_READY = 1 << 2;
    static final int STATE_FLAG_AD_LOADED = 1 << 4;
    static final int STATE_FLAG_AD_CHANGE_DETECTED = 1 << 7;
    static final int STATE_FLAG_AD_LOAD_FAILED = 1 << 8;
    static final int STATE_FLAG_AD_CRASHED = 1 << 9;
    static final int STATE_FLAG_AD_KILLED = 1 << 10;

    // bits 1 << 3 through 1 << 10
    static final int STATE_MASK_AD = 2040;

////////////////////////////////////////////////////////////////////////////////
// WebViews pool

    static Activity sActivity;

    /**
     * Indexed by slot, 0 to 15; an entry stays null until createWebView has run for that slot on
     * the UI thread, and entry points for an empty slot throw.
     */
    static IGWebView sWebViews[] = new IGWebView[MAX_WEBVIEWS];

    int mSlot;
    /**
     * Double buffer: xRenderFrame paints into the W pair under its lock, then swaps, so the R pair
     * always holds the last finished frame that updateBitmap hands over.
     */
    Bitmap mBitmapR;
    Bitmap mBitmapW;
    Canvas mCanvasR;
    Canvas mCanvasW;
    /**
     * Cleared by a kill or an unload, which stops xRenderFrame; each load sets it again.
     */
    boolean mRender = true;
    /**
     * Set by every draw and cleared by every capture, so no frame is captured unless the page has
     * redrawn since the last one.
     */
    boolean mViewUpdated = false;
    /**
     * Set only by a draw that happens after the page finished, and cleared by each load and each
     * capture.
     */
    boolean mViewUpdatedPostLoad = false;

////////////////////////////////////////////////////////////////////////////////

    AtomicInteger autoUpdateInterval_ms = new AtomicInteger(sDefaultAutoUpdateInterval_ms);
    /**
     * Reset to 0 by each load, so the first frame of a new page is not held back by the interval.
     */
    long lastUpdateTime_ms = 0;

    static TimeAnimator sTimeAnim;
    /**
     * The slot captured or checked last; each tick starts scanning at the slot after it.
     */
    static int sLastUpdatedWebViewID = 0;

    static class RenderScheduler implements TimeAnimator.TimeListener {
        @Override
        public void onTimeUpdate(TimeAnimator animator, long totalTime_ms, long dt_ms) {
            long currentTime_ms = System.currentTimeMillis();
            for (int i = 0; i < MAX_WEBVIEWS; i++) {
                // Round-robin order: if slot 3 was last, this tick checks 4, 5, … 15, then 0 to 3.
                // A busy slot therefore cannot starve the others.
                sLastUpdatedWebViewID = (sLastUpdatedWebViewID + 1) % MAX_WEBVIEWS;
                IGWebView w = sWebViews[sLastUpdatedWebViewID];
                if (w == null) continue;
                int autoUpdateInterval_ms = w.autoUpdateInterval_ms.get();
                // An interval of zero or less turns off automatic capture for the slot;
                // tRenderFrame still works.
                if (autoUpdateInterval_ms <= 0) continue;
                if (currentTime_ms - w.lastUpdateTime_ms < autoUpdateInterval_ms) continue;
                if (!w.mViewUpdatedPostLoad) {
                    // view hasn't redrawn since loading yet, wait for next tick
                    continue;
                }
                // xRenderFrame returns false when there was nothing to capture, so the scan moves
                // on to the next slot; true, even after an exception, ends the tick.
                if (w.xRenderFrame()) {
                    // throttle 1 update per tick
                    return;
                }
            }
        }
    }

    /**
     * Read when each view is constructed, so it only takes effect for views created after
     * globalInit.
     */
    static int sDefaultAutoUpdateInterval_ms;
    /**
     * Applied separately as the connect timeout and the read timeout of every intercepted request.
     */
    static int sTimeout_ms = 10000;

////////////////////////////////////////////////////////////////////////////////

    int totalFramesRendered = 0;
    static final int NUM_LAST_FRAME_RENDER_TIMES = 5;
    /**
     * Ring of the latest capture times, indexed by frame count modulo 5, summed by the slow-ad
     * check in xRenderFrame.
     */
    final int[] lastFrameRenderTime_ms = new int[NUM_LAST_FRAME_RENDER_TIMES];

////////////////////////////////////////////////////////////////////////////////

    static long sHTMLReqAlloc = 0;

    /**
     * String.replace inserts the patch before every match, and the length comparison shows whether
     * any match occurred. The search is case-sensitive, so "</HEAD>" is not matched and the check
     * falls through to "</body". For example, "<head></head>" becomes "<head>" + patch +
     * "</head>".
     */
    static String patchHTML(String html) {
        scopeEnter("patchHTML");
        try {
            String patch = WebViewEnv.get();
            {
                // if </head is found, patch before that
                String fixed = html.replace("</head", patch + "</head");
                if (fixed.length() != html.length()) {
                    return fixed;
                }
            }
            {
                // if </body is found, patch before that
                String fixed = html.replace("</body", patch + "</body");
                if (fixed.length() != html.length()) {
                    return fixed;
                }
            }
            // otherwise append to a DOCTYPE page, or prepend to anything else
            return html.contains("DOCTYPE") ? html + patch : patch + html;
        } finally {
            scopeExit();
        }
    }

    public void init() {
        WebView w = this;

        // The view takes no clicks or focus; see performClick and onTouchEvent below.
        w.setClickable(false);
        w.setFocusable(false);
        w.setVerticalScrollBarEnabled(false);
        w.setHorizontalScrollBarEnabled(false);
        // A transparent background leaves the bitmap's alpha at zero wherever the page paints
        // nothing.
        w.setBackgroundColor(Color.TRANSPARENT);

        // disable padding altogether
        w.setPadding(0, 0, 0, 0);

        WebSettings ws = w.getSettings();
        ws.setUseWideViewPort(false);
        ws.setDisplayZoomControls(false);
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
        ws.setJavaScriptEnabled(true);
        ws.setSupportMultipleWindows(true);
        ws.setAllowFileAccess(false);
        ws.setDomStorageEnabled(false);

        w.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Video elements without a poster show this 1×1 blank bitmap instead of the
                // platform's default image.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        });

        // Inside the anonymous client, calls such as onPageStarted(url) would resolve to the
        // WebViewClient's own methods of that name, so the outer instance is captured to reach
        // this class's handlers.
        final IGWebView me = this;

        w.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                me.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                me.onPageFinished(url);
            }

            // The deprecated callback serves older API levels. The newer one also fires for
            // subresources, and onLoadError filters those out by URL.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError(old) url=" + failingUrl);
                me.onLoadError(failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String failingUrl = request.getUrl().toString();
                Log.d(TAG, "onReceivedError(new) url=" + failingUrl);
                me.onLoadError(failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.d(TAG, "onReceivedHttpError url=" + request.getUrl().toString());
                me.onLoadError(request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String url = error.getUrl();
                Log.d(TAG, "onReceivedSslError url=" + url);
                me.onLoadError(url);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                me.onAdCrash();
                // Returning true tells the WebView the loss was handled; returning false lets the
                // platform end the app process.
                return true; // yes, I've handled it, please continue
            }

            // Every request except data: URIs and favicons is fetched here with caching off, so
            // that HTML responses can be patched. Returning null lets the WebView fetch the URL
            // itself, unpatched.
            WebResourceResponse shouldInterceptImpl(String url) {
                if (url.startsWith("data:")) return null;
                if (url.endsWith("/favicon.ico")) {
                    // Favicon requests get an empty body and cause no network fetch.
                    return new WebResourceResponse("image/png", null, new ByteArrayInputStream(new byte[0]));
                }
                try {
                    URLConnection c = new URL(url).openConnection();
                    c.setConnectTimeout(sTimeout_ms);
                    c.setReadTimeout(sTimeout_ms);
                    c.setUseCaches(false);
                    c.setDefaultUseCaches(false);
                    InputStream is = null;
                    // HttpURLConnection throws FileNotFoundException for 404 and 410 responses,
                    // which are served here as an empty body. Other error statuses throw an
                    // IOException that the outer catch turns into null.
                    try {
                        is = c.getInputStream();
                    } catch (FileNotFoundException e) {
                        is = new ByteArrayInputStream(new byte[0]);
                    }
                    final String contentType = c.getContentType();
                    String mimeType = null;
                    if (contentType != null) {
                        // For "text/html; charset=utf-8" this gives mimeType "text/html", and
                        // detectCharset gives "utf-8".
                        mimeType = contentType.split(";")[0].trim();
                    }
                    String charset = null; // optional
                    if (contentType != null) {
                        charset = detectCharset(contentType);
                    }
                    final String contentEncoding = c.getContentEncoding();
                    // Only text/html bodies are decompressed, decoded, patched and re-encoded;
                    // other types pass their stream through untouched.
                    if (contentType != null && contentType.startsWith("text/html")) {
                        // patch any HTML we're about to serve
                        if (contentEncoding != null) {
                            if (contentEncoding.equals("gzip")) {
                                is = new GZIPInputStream(is);
                            } else if (contentEncoding.equals("deflate")) {
                                is = new InflaterInputStream(is, new Inflater(true)); // raw deflate (nowrap)
                            }
                        }
                        byte[] raw;
                        try {
                            raw = readStream(is);
                        } finally {
                            is.close();
                        }
                        // A charset name that Charset does not know throws here, and the outer
                        // catch then returns null.
                        String html = new String(raw, Charset.forName(charset != null ? charset.toUpperCase() : "UTF-8"));
                        html = patchHTML(html);
                        is = new ByteArrayInputStream(html.getBytes(charset != null ? charset.toUpperCase() : "UTF-8"));
                    }
                    // The constructor that takes a status code and headers exists from API 21 on;
                    // older levels get a response carrying only type, charset and body.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Map<String, String> params = new HashMap<String, String>();
                        // The null key holds the HTTP status line and is skipped. For a header
                        // with several values, each put overwrites the last, so only the final
                        // value is kept.
                        for (Map.Entry<String, List<String>> entry : c.getHeaderFields().entrySet()) {
                            if (entry.getKey() == null || entry.getValue() == null) continue;
                            for (String s : entry.getValue()) {
                                params.put(entry.getKey(), s);
                            }
                        }
                        return new WebResourceResponse(
                                mimeType, charset,
                                c instanceof HttpURLConnection ? ((HttpURLConnection) c).getResponseCode() : 200,
                                c instanceof HttpURLConnection ? ((HttpURLConnection) c).getResponseMessage() : "OK",
                                params,
                                is
                        );
                    }
                    return new WebResourceResponse(mimeType, charset, is);
                } catch (Exception e) {
                    Log.e(TAG, "failed to intercept request:");
                    e.printStackTrace();
                    reportError("[IGWV exception] [cid=" + mCreativeID + "] failed to intercept request: " + Log.getStackTraceString(e));
                    return null;
                }

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                scopeEnter("shouldInterceptRequest");
                try {
                    WebResourceResponse r = shouldInterceptImpl(request.getUrl().toString());
                    if (r != null) return r;
                    return super.shouldInterceptRequest(view, request);
                } finally {
                    scopeExit();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String requestURL) {
                scopeEnter("shouldInterceptRequest");
                try {
                    // The string overload may receive null, and null is passed straight to the
                    // default handling.
                    if (requestURL != null) {
                        WebResourceResponse r = shouldInterceptImpl(requestURL);
                        if (r != null) return r;
                    }
                    return super.shouldInterceptRequest(view, requestURL);
                } finally {
                    scopeExit();
                }
            }
        });

        // Fixes the page scale at 100 percent instead of letting the WebView choose one.
        w.setInitialScale(100);
    }


    static String detectCharset(String contentType) {
        String r = null;
        for (String a : contentType.split(";")) {
            a = a.trim();
            // The match ignores case, and substring(8) drops the eight characters of "charset=".
            // With "a; charset=x; charset=y", the result is "y".
            if (a.toUpperCase().startsWith("CHARSET=")) {
                // take the rightmost setting
                r = a.substring(8);
            }
        }
        return r;
    }

    static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        for (; ; ) {
            int rc = 0;
            try {
                rc = is.read(buffer);
            } catch (IOException e) {
                Log.e(TAG, "failed to read input stream to array:");
                e.printStackTrace();
                // The caller reports the failure, so no partial or empty body is served as a page.
                throw e;
            }
            // read returns -1 at end of stream; the loop collects the data in 4 KiB chunks until
            // then.
            if (rc < 0) break;
            os.write(buffer, 0, rc);
        }
        return os.toByteArray();
    }

////////////////////////////////////////////////////////////////////////////////
// API entry points

    public static void globalInit(Activity activity) {
        // The defaults are a 250 ms capture interval and a 10000 ms network timeout.
        globalInit(activity, 250, 10000);
    }

    public static void setAutoUpdateInterval(int slot, int autoUpdateInterval_ms) {
        // Not posted to the UI thread; this is why the interval is an AtomicInteger. The slot must
        // already exist, or this throws.
        sWebViews[slot].autoUpdateInterval_ms.set(autoUpdateInterval_ms);
    }

    public static void globalInit(final Activity activity, int defaultAutoUpdateInterval_ms, int timeout_ms) {
        // The fields are set on the calling thread right away, so a createWebView posted afterward
        // already sees the activity and the default interval.
        sActivity = activity;
        sDefaultAutoUpdateInterval_ms = defaultAutoUpdateInterval_ms;
        sTimeout_ms = timeout_ms;

        postToUIThread(new Runnable() {
            @Override
            public void run() {
                initRenderScheduler();

                try {
                    // A throwaway WebView supplies the platform's default user agent string, which
                    // is passed to native code.
                    WebView probe = new WebView(sActivity);
                    String ua = probe.getSettings().getUserAgentString();
                    probe.destroy();
                    setUserAgent(ua);
                } catch (Exception e) {
                    // fall back to an empty user agent
                    setUserAgent("");
                }
            }
        });
    }

////////////////////////////////////////////////////////////////////////////////

    static void initRenderScheduler() {
        // A second call keeps the running animator, so repeated globalInit calls never start two
        // schedulers.
        if (sTimeAnim != null) return;
        sTimeAnim = new TimeAnimator();
        sTimeAnim.setTimeListener(new RenderScheduler());
        // A duration of Long.MAX_VALUE means the animator effectively never ends and ticks on the
        // UI thread until globalFree cancels it.
        sTimeAnim.setDuration(Long.MAX_VALUE);
        sTimeAnim.start();
    }

////////////////////////////////////////////////////////////////////////////////

    static void createWebView(int slot, long ts0) {
        // Runs on the UI thread, where WebViews must be built; ts0 is when the caller asked, so
        // ts1 - ts0 is the time spent waiting in the looper queue.
        long ts1 = System.currentTimeMillis();
        scopeEnter("ctor");
        IGWebView w;
        try {
            w = new IGWebView(sActivity);
            w.mSlot = slot;
        } finally {
            scopeExit();
        }

        long ts2 = System.currentTimeMillis();
        scopeEnter("init");
        try {
            w.init();
        } finally {
            scopeExit();
        }

        long ts3 = System.currentTimeMillis();
        // Attached to the activity's content at 300×250; resize replaces these layout params on
        // every load.
        sActivity.addContentView(w, new FrameLayout.LayoutParams(300, 250));

        long ts4 = System.currentTimeMillis();
        // Published only after init and attach, so work posted for this slot later finds a ready
        // view.
        sWebViews[slot] = w;
        changeState(slot, STATE_FLAG_WEBVIEW_LOADING, STATE_FLAG_WEBVIEW_READY, false);

        Log.d(TAG, String.format("OpenWebView wait time: %d ms, createWebView took %d ms",
                ts1 - ts0,
                ts4 - ts1));
        Log.d(TAG, String.format("OpenWebView metrics (ms): ctor=%d init=%d acv=%d",
                ts2 - ts1,
                ts3 - ts2,
                ts4 - ts3));
    }

    public static void tCreateWebView(final int slot) {
        final long start = System.currentTimeMillis();
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                // mainThreadInit runs on the UI thread before every creation, not just the first.
                mainThreadInit();
                scopeEnter("createWebView(IGWV/Java)");
                try {
                    createWebView(slot, start);
                } finally {
                    scopeExit();
                }
            }
        });
    }


    public static void tLoadHTML(final int id, final int w, final int h, final String html, final String creativeID) {
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                scopeEnter("loadHTML(IGWV/Java)");
                try {
                    // Throws if no view was created for this slot before this task runs.
                    sWebViews[id].xLoadHTML(w, h, html, creativeID);
                } finally {
                    scopeExit();
                }
            }
        });
    }

    public static void tLoadURL(final int id, final int w, final int h, final String url, final String creativeID) {
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                scopeEnter("loadURL(IGWV/Java)");
                try {
                    sWebViews[id].xLoadURL(w, h, url, creativeID);
                } finally {
                    scopeExit();
                }
            }
        });
    }

    public static void tRenderFrame(final int id) {
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the scheduler, this skips the interval and post-load checks; only
                // xRenderFrame's own checks apply.
                sWebViews[id].xRenderFrame();
            }
        });
    }

    public static void tUnload(final int id) {
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                scopeEnter("unload(IGWV/Java)");
                try {
                    sWebViews[id].xUnload();
                } finally {
                    scopeExit();
                }
            }
        });
    }

////////////////////////////////////////////////////////////////////////////////
// UI thread workers

    void resize(int w, int h) {
        setLayoutParams(new FrameLayout.LayoutParams(w, h));
        // Both buffers are recreated together, and only when the size changes, so they always
        // match each other and the layout size.
        if (mBitmapR == null || mBitmapR.getWidth() != w || mBitmapR.getHeight() != h) {
            mBitmapR = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvasR = new Canvas(mBitmapR);
            mBitmapW = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvasW = new Canvas(mBitmapW);
        }
        changeState(mSlot, 0, STATE_FLAG_BITMAP_READY, false);
    }

    void xLoadHTML(int w, int h, String html, String creativeID) {
        long ts0 = System.nanoTime();
        // The order is patch, resize, reset per-load state, load; the bitmaps must exist before
        // the page can draw into a capture.
        html = patchHTML(html);

        long ts1 = System.nanoTime();
        resize(w, h);

        long ts2 = System.nanoTime();

        mCreativeID = creativeID;

        // assign proxy URL ID for onPageFinished / onReceivedError callbacks
        mLastUsedContentID = "https://ingame.eltetor.com/#" + (sHTMLReqAlloc++);
        // Each HTML load gets a base URL ending in the next counter value, #0, #1 and so on, so
        // callbacks from an earlier page no longer match. mAwaitingStart is cleared so that
        // onPageStarted never replaces this ID.
        mAwaitingStart = false;

        mDoNotFinish = false;
        mLoaded = false;
        mViewUpdatedPostLoad = false;

        // allow render
        mRender = true;
        // Zero makes the new page eligible for capture as soon as it has loaded and redrawn.
        lastUpdateTime_ms = 0;

        loadDataWithBaseURL(mLastUsedContentID, html, "text/html", "utf-8", null);

        Log.i(TAG, String.format("LoadHTML (main) took %.2f ms (patchHTML=%.2f ms, resize=%.2f ms)",
                (System.nanoTime() - ts0) / 1e6,
                (ts1 - ts0) / 1e6,
                (ts2 - ts1) / 1e6));
    }

    void xLoadURL(int w, int h, String url, String creativeID) {
        long ts0 = System.nanoTime();
        resize(w, h);

        long ts1 = System.nanoTime();

        mCreativeID = creativeID;
        // Callbacks must report this string, or the one onPageStarted takes in its place, for
        // onPageFinished and onLoadError to match it.
        mLastUsedContentID = url;
        // Lets the first non-blank onPageStarted replace the requested URL with the URL actually
        // loaded.
        mAwaitingStart = true;

        mDoNotFinish = false;
        mLoaded = false;
        mViewUpdatedPostLoad = false;

        // allow render
        mRender = true;
        lastUpdateTime_ms = 0;

        loadUrl(mLastUsedContentID);

        Log.i(TAG, String.format("LoadURL (main) took %.2f ms (resize=%.2f ms)",
                (System.nanoTime() - ts0) / 1e6,
                (ts1 - ts0) / 1e6
        ));
    }


    boolean xRenderFrame() {
        // Returns false when capture is stopped, the view has not redrawn since the last capture,
        // or no load has created bitmaps yet.
        if (!mRender || !mViewUpdated || mBitmapW == null) return false;

        scopeEnter("renderFrame(IGWV/Java)");
        try {
            changeState(mSlot, STATE_FLAG_AD_CHANGE_DETECTED, 0, true);
            // Taken before painting, so the dt computed below covers painting, the buffer swap and
            // onRenderFrame.
            lastUpdateTime_ms = System.currentTimeMillis();

            mViewUpdated = false;
            mViewUpdatedPostLoad = false;

            scopeEnter("PaintToCanvas");
            try {
                // Holds the same lock as updateBitmap. After the swap this bitmap becomes the read
                // buffer, so native reads and the next paint into it never overlap.
                synchronized (mBitmapW) {
                    // paint it
                    mCanvasW.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    mCanvasW.save();
                    // Shifting by the scroll offset puts the visible part of the page at the
                    // bitmap's origin.
                    mCanvasW.translate(-getScrollX(), -getScrollY());
                    // Calls WebView's drawing directly, because this class's onDraw override draws
                    // nothing.
                    super.onDraw(mCanvasW);
                    mCanvasW.restore();
                }
            } finally {
                scopeExit();
            }

            // swap the write and read buffers
            Canvas cv = mCanvasW;
            Bitmap bm = mBitmapW;
            mCanvasW = mCanvasR;
            mBitmapW = mBitmapR;
            mCanvasR = cv;
            mBitmapR = bm;

            // notify native side
            onRenderFrame(mSlot);

            int frame = totalFramesRendered++;
            // The first six frames (0 to 5) are not timed. Frame 6 writes ring index 1, frame 7
            // index 2, and so on.
            if (frame > NUM_LAST_FRAME_RENDER_TIMES) {
                int dt = (int) (System.currentTimeMillis() - lastUpdateTime_ms);
                lastFrameRenderTime_ms[frame % NUM_LAST_FRAME_RENDER_TIMES] = dt;
                int sum = 0;
                for (int i = 0; i < NUM_LAST_FRAME_RENDER_TIMES; i++) {
                    sum += lastFrameRenderTime_ms[i];
                }
                // The threshold is 33 × 5 = 165 ms. For example, times of 40, 30, 35, 30 and 32
                // sum to 167, and the ad is killed.
                if (sum >= 33 * NUM_LAST_FRAME_RENDER_TIMES) {
                    Log.e(TAG, String.format("killing current ad (cid=%s) on slot %d since it's taking too long to render (last %d frame sum): %d (actual) >= %d (threshold)", mCreativeID, mSlot, NUM_LAST_FRAME_RENDER_TIMES, sum, 33 * NUM_LAST_FRAME_RENDER_TIMES));

                    mRender = false;
                    mDoNotFinish = true;
                    // The ring is cleared so that an ad loaded afterward is not judged on these
                    // times.
                    for (int i = 0; i < NUM_LAST_FRAME_RENDER_TIMES; i++) {
                        lastFrameRenderTime_ms[i] = 0;
                    }

                    // onPageStarted ignores this about:blank, and mDoNotFinish stops its finish
                    // from marking the ad loaded.
                    loadUrl("about:blank");
                    changeState(mSlot, 0, STATE_FLAG_AD_KILLED, false);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception in xRenderFrame:");
            e.printStackTrace();
            reportError("[IGWV exception] [cid=" + mCreativeID + "] " + Log.getStackTraceString(e));
        } finally {
            scopeExit();
        }
        // Reached only after an exception; returning true still ends the scheduler's tick.
        return true;
    }

    void xUnload() {
        // mLoaded is set true while mRender is false, so a later draw cannot lead to a capture
        // until the next load resets both.
        mCreativeID = "<unloaded>";
        mLastUsedContentID = "about:blank";
        mDoNotFinish = true;
        mLoaded = true;
        mRender = false;
        // Clears every ad bit in STATE_MASK_AD and sets none.
        changeState(mSlot, STATE_MASK_AD, 0, false);
        loadUrl(mLastUsedContentID);
    }

    //////////////////////////////////////////////////////////////////////////////

    public IGWebView(Context context) {
        super(context);
    }

    public IGWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IGWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void globalFree() {
        // Cleared right away, on the calling thread; the views and the animator are only released
        // later, when the posted task runs.
        sActivity = null;
        // The scheduler and the pooled views would keep the activity alive. They are released on
        // the UI thread, after the calls already posted; a later globalInit starts a new scheduler.
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                if (sTimeAnim != null) {
                    sTimeAnim.cancel();
                    sTimeAnim = null;
                }
                for (int i = 0; i < MAX_WEBVIEWS; i++) {
                    if (sWebViews[i] != null) {
                        sWebViews[i].destroy();
                        sWebViews[i] = null;
                    }
                }
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    // WebView

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is never called here, so nothing is drawn on screen. The page reaches the
        // bitmaps only through xRenderFrame, and this method just records the redraw and tells
        // native code about it.
        mViewUpdated = true;
        if (mLoaded) {
            mViewUpdatedPostLoad = true;
        }
        onInvalidate(mSlot);
    }

    @Override
    public boolean performClick() {
        // we do not handle user clicks on Java side
        return false;
    }

    /**
     * Returning false leaves every touch unconsumed, so it goes on to views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // we never do that (see above)
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Native

    static {
        // Runs when the class is first initialized, so the native methods below are bound before
        // any static entry point can call them.
        System.loadLibrary("eltetor-sdk-ingame-webview");
    }

    static native void mainThreadInit();

    static native void setUserAgent(String ua);

    static native void onInvalidate(int slot);

    static native void onRenderFrame(int slot);

    static native void onUpdateBitmap(int slot, Bitmap bitmap, boolean dirty);

    static public void updateBitmap(int slot, boolean dirty) {
        // Returns silently when no load has created bitmaps yet; the slot must exist. The lock on
        // the read bitmap keeps xRenderFrame from painting into it while native code uses it.
        Bitmap bitmap = sWebViews[slot].mBitmapR;
        if (bitmap == null) return;
        synchronized (bitmap) {
            onUpdateBitmap(slot, bitmap, dirty);
        }
    }

    static native void changeState(int slot, int clear_flags, int set_flags, boolean preserve_timestamp);

    static native void reportError(String message);

    static native void scopeEnter(String s);

    static native void scopeExit();

}
