/*
 * Differs from a plain WebView only in the settings change made at construction.
 */
package com.obdanex.cgatead;

import android.content.Context;
import android.webkit.WebView;

/**
 * Web view that shows one ad page. Ad tags are scripts, so JavaScript is on.
 */
public class ObdanexWebView extends WebView {

    public ObdanexWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
