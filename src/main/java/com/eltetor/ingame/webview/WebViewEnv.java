package com.eltetor.ingame.webview;

/**
 * Markup that IGWebView.patchHTML puts into every creative: no margins or scroll bars and a
 * transparent background, so the page fills the bitmap it is rendered into.
 */
final class WebViewEnv {

    static String get() {
        return "<style>html,body{margin:0;padding:0;overflow:hidden;background:transparent}</style>";
    }
}
