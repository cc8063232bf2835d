package com.eltetor.stubs;

import android.graphics.Bitmap;

import com.eltetor.ingame.webview.IGWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine's native plug-in (the library IGWebView loads), as a Robolectric
 * shadow of IGWebView's native methods; robolectric.properties registers it. It takes each call the
 * way the engine would and keeps what it was handed: each slot's state flags (changeState clears,
 * then sets), the user agent, frames, invalidations, bitmaps and errors.
 */
@Implements(IGWebView.class)
public class NativePlugin extends ShadowWebView {

    public static final int SLOTS = 16;
    public static String userAgent;
    public static int mainThreadInits;
    public static final int[] state = new int[SLOTS];
    public static final int[] frames = new int[SLOTS];
    public static final int[] invalidations = new int[SLOTS];
    public static final Bitmap[] bitmaps = new Bitmap[SLOTS];
    public static final List<String> errors = new ArrayList<>();
    public static final List<String> scopes = new ArrayList<>();

    public static void reset() {
        userAgent = null;
        mainThreadInits = 0;
        for (int i = 0; i < SLOTS; i++) {
            state[i] = frames[i] = invalidations[i] = 0;
            bitmaps[i] = null;
        }
        errors.clear();
        scopes.clear();
    }

    @Implementation
    protected static void mainThreadInit() {
        mainThreadInits++;
    }

    @Implementation
    protected static void setUserAgent(String ua) {
        userAgent = ua;
    }

    @Implementation
    protected static void onInvalidate(int slot) {
        invalidations[slot]++;
    }

    @Implementation
    protected static void onRenderFrame(int slot) {
        frames[slot]++;
    }

    @Implementation
    protected static void onUpdateBitmap(int slot, Bitmap bitmap, boolean dirty) {
        bitmaps[slot] = bitmap;
    }

    @Implementation
    protected static void changeState(int slot, int clearFlags, int setFlags, boolean preserveTimestamp) {
        state[slot] = (state[slot] & ~clearFlags) | setFlags;
    }

    @Implementation
    protected static void reportError(String message) {
        errors.add(message);
    }

    @Implementation
    protected static void scopeEnter(String s) {
        scopes.add(s);
    }

    @Implementation
    protected static void scopeExit() {
        scopes.remove(scopes.size() - 1);
    }
}
