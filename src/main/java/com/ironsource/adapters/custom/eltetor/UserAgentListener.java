/*
 * Single-method callback through which init receives the retrieved user agent string.
 */
package com.ironsource.adapters.custom.eltetor;

public interface UserAgentListener {
    void onUserAgentRetrieved(String userAgent);
}
