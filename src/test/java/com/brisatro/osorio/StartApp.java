package com.brisatro.osorio;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brisatro.hugoperez.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric, the Android host here, and prints what its WebView loaded and
 * the JavaScript interfaces that it holds. Not part of the suite: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadow, "javascriptInterfaces");
        System.out.println("Loaded URL: " + shadow.getLastLoadedUrl());
        interfaces.forEach((name, bridge) ->
                System.out.println("JavaScript interface: " + name + " -> " + bridge.getClass().getName()));
    }
}
