package com.brisatro.osorio;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.webkit.WebView;

import com.brisatro.hugoperez.R;
import com.brisatro.osorio.host.HostBiometricPrompt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** The page's side of the started app: its WebView, the bridges on it and the callbacks it runs. */
final class Page {

    private static final Pattern CALL_ARGUMENT = Pattern.compile("\\((\\{.*\\})\\)", Pattern.DOTALL);

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView webView = activity.findViewById(R.id.webView);

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) {
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    /** The host's biometric sensor, with a biometric enrolled. */
    ShadowBiometricManager enrolledSensor() {
        ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        return sensor;
    }

    /**
     * Runs the app's threads until the WebView is asked to call window[name], and returns its
     * argument. Each call in a test takes a name of its own.
     */
    JSONObject callback(String name) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains(name)) {
                Matcher m = CALL_ARGUMENT.matcher(script);
                assertTrue(script, m.find());
                return new JSONObject(m.group(1));
            }
            Thread.sleep(10);
        }
        fail("no callback " + name);
        return null;
    }

    /** Runs the app's main thread until the biometric prompt waits for the sensor. */
    void awaitPrompt() throws InterruptedException {
        for (int i = 0; i < 1000 && !HostBiometricPrompt.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the biometric prompt is shown", HostBiometricPrompt.isShowing());
    }
}
