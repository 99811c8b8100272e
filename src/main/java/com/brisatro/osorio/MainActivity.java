/*
 * Builds the single screen: a WebView whose settings and progress bar follow Config, and two
 * JavaScript bridges exposed to the page as BiometricBridge and WebAuthnBridge. It then logs the
 * asset-link diagnostics for the passkey rp id and finally loads the portal. The bridges are
 * attached before loadUrl, so the first page already sees them.
 */
package com.brisatro.osorio;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.brisatro.hugoperez.R;

/**
 * Shows the barangay portal in a WebView and gives the page its JavaScript bridges.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        ProgressBar progressBar = findViewById(R.id.progressBar);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(Config.ENABLE_JAVASCRIPT);
        settings.setDomStorageEnabled(Config.ENABLE_DOM_STORAGE);
        settings.setBuiltInZoomControls(Config.ENABLE_ZOOM_CONTROLS);
        settings.setTextZoom(Config.DEFAULT_ZOOM_LEVEL);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown only while a page is still loading.
                progressBar.setProgress(newProgress);
                // Example: at 40 the bar shows and at 100 it hides; with SHOW_PROGRESS_BAR false
                // it stays hidden at any progress.
                progressBar.setVisibility(Config.SHOW_PROGRESS_BAR && newProgress < 100
                        ? View.VISIBLE : View.GONE);
            }
        });

        webView.addJavascriptInterface(new BiometricBridge(this, webView), "BiometricBridge");

        WebAuthnBridge webAuthnBridge = new WebAuthnBridge(this);
        webAuthnBridge.setWebView(webView);
        // The WebAuthn bridge gets its WebView, a software passkey fallback and its origin before
        // it is exposed, so all three are in place before the page can call it.
        webAuthnBridge.setSoftwarePasskeyBridge(new SoftwarePasskeyBridge(this, webView));
        webAuthnBridge.setOrigin(Config.WEBAUTHN_ORIGIN);
        webView.addJavascriptInterface(webAuthnBridge, "WebAuthnBridge");

        new AssetLinksHelper(this).logDiagnostics(Config.WEBAUTHN_RP_ID);

        webView.loadUrl(Config.PORTAL_URL);
    }
}
