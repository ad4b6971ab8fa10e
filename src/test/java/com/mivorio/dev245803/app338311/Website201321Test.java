/*
 * Follows the path from Website201321.runIntent to the page. The started intent must name
 * WebViewLauncher, and a launcher built from that same intent must load the
 * Website201321_webview_content string as its URL.
 */
package com.mivorio.dev245803.app338311;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Website201321Test {

    @Test
    public void opensTheConfiguredUrlInAnInAppWebView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Website201321().runIntent(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewLauncher.class.getName(), started.getComponent().getClassName());

        WebViewLauncher launcher = Robolectric.buildActivity(WebViewLauncher.class, started).setup().get();
        // Expects the WebView to be the first child of the content frame; wrapping it in another
        // layout breaks this cast.
        WebView webView = (WebView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.Website201321_webview_content),
                shadowOf(webView).getLastLoadedUrl());
    }
}
