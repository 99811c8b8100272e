/*
 * Starts MainActivity under Robolectric and checks what the page gets: the portal URL, JavaScript
 * and DOM storage on, both bridges under their names, passkey values derived from PORTAL_URL and
 * handed to the WebAuthn bridge, and the progress bar rule.
 */
package com.brisatro.osorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.brisatro.hugoperez.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsPortalWithBothBridgesAndConfigOrigin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);

        assertEquals(Config.PORTAL_URL, shadow.getLastLoadedUrl());
        // These two hold only while Config turns JavaScript and DOM storage on.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadow.getJavascriptInterface("BiometricBridge") instanceof BiometricBridge);
        WebAuthnBridge webAuthn = (WebAuthnBridge) shadow.getJavascriptInterface("WebAuthnBridge");

        // Config derives the passkey values from PORTAL_URL, and the app hands the origin on.
        assertEquals("portal.example", Config.WEBAUTHN_RP_ID);
        assertEquals("https://portal.example", Config.WEBAUTHN_ORIGIN);
        assertEquals("https://portal.example/.well-known/assetlinks.json",
                Config.WEBAUTHN_ASSET_LINKS_URL);
        // The bridge reports back the very origin that the activity passed it.
        assertEquals(Config.WEBAUTHN_ORIGIN, webAuthn.getOrigin());

        View progressBar = activity.findViewById(R.id.progressBar);
        // The chrome client is called directly: 40 leaves the bar visible and 100 hides it, which
        // also needs SHOW_PROGRESS_BAR on.
        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }
}
