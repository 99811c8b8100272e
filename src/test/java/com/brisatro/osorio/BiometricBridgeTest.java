/*
 * Drives BiometricBridge as the page would: each call returns OK or ERROR at once, and the outcome
 * arrives later as a JSON argument to the named window callback, read back through Page. The host
 * prompt shadow sits between the two: a test waits for the prompt, then makes it succeed or fail.
 * Encryption results are decrypted here with the AndroidKeyStore key to prove that the bridge used
 * it.
 */
package com.brisatro.osorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.brisatro.osorio.host.HostBiometricPrompt;
import com.brisatro.osorio.host.HostKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class BiometricBridgeTest {

    private Page page;
    private BiometricBridge bridge;
    private ShadowBiometricManager sensor;

    @Before
    public void startApp() {
        page = new Page();
        bridge = page.bridge("BiometricBridge");
        // Every test starts with an enrolled sensor; tests that need none turn it off themselves.
        sensor = page.enrolledSensor();
    }

    @Test
    public void checkAvailabilityReportsTheSensorAndItsAbsence() throws Exception {
        JSONObject available = new JSONObject(bridge.checkAvailability());
        assertTrue(available.getBoolean("available"));
        assertEquals("AVAILABLE", available.getString("status"));
        assertEquals(3, available.getJSONArray("biometricTypes").getInt(0));
        assertEquals(2, available.getJSONArray("biometricTypes").getInt(1));

        sensor.setCanAuthenticate(false);
        JSONObject absent = new JSONObject(bridge.checkAvailability());
        assertFalse(absent.getBoolean("available"));
        assertEquals("ERROR_NO_HARDWARE", absent.getString("status"));
        // Without a sensor the report keeps its shape: available false, an error message and an
        // empty type list.
        assertTrue(absent.has("errorMessage"));
        assertEquals(0, absent.getJSONArray("biometricTypes").length());
    }

    @Test
    public void showBiometricPromptWithTwoArgumentsReportsTheSensorsSuccess() throws Exception {
        assertEquals("OK", bridge.showBiometricPrompt("onLogin", "Log in"));
        page.awaitPrompt();
        HostBiometricPrompt.succeed();

        JSONObject result = page.callback("onLogin");
        assertTrue(result.getBoolean("success"));
        // A prompt with no payload only authenticates, so the result says nothing was encrypted.
        assertFalse(result.getBoolean("encrypted"));
    }

    @Test
    public void showBiometricPromptReportsCancelAndMissingSensor() throws Exception {
        assertEquals("OK", bridge.showBiometricPrompt("onCancel", "Log in", "Sub", "Not now"));
        page.awaitPrompt();
        HostBiometricPrompt.error(androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED, "Canceled");
        JSONObject canceled = page.callback("onCancel");
        assertFalse(canceled.getBoolean("success"));
        // The framework's cancel code is mapped to a name, and the raw code is passed on beside
        // it.
        assertEquals("USER_CANCELED", canceled.getString("errorCode"));
        assertEquals(androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED,
                canceled.getInt("nativeErrorCode"));

        sensor.setCanAuthenticate(false);
        // Null subtitle and negative text are accepted; with no sensor no prompt is shown, so the
        // answer is ERROR at once and the callback carries no native code.
        assertEquals("ERROR", bridge.showBiometricPrompt("onNoSensor", "Log in", null, null));
        JSONObject noSensor = page.callback("onNoSensor");
        assertEquals("ERROR_NO_HARDWARE", noSensor.getString("errorCode"));
        assertFalse(noSensor.has("nativeErrorCode"));
    }

    @Test
    public void encryptWithBiometricEncryptsUnderTheKeystoreKey() throws Exception {
        assertEquals("resident-token", decrypt(encrypt("onEncrypted", "resident-token")));

        // A new enrollment invalidates the key for good: a new key is made and used.
        HostKeyStoreProvider.enrollBiometric();
        assertEquals("after-enrollment", decrypt(encrypt("onEncryptedAgain", "after-enrollment")));
    }

    private JSONObject encrypt(String callback, String payload) throws Exception {
        assertEquals("OK", bridge.encryptWithBiometric(callback, payload));
        page.awaitPrompt();
        HostBiometricPrompt.succeed();
        JSONObject result = page.callback(callback);
        // The whole result is the failure message, so an error code shows when encryption did not
        // happen.
        assertTrue(result.toString(), result.optBoolean("encrypted"));
        return result;
    }

    private static String decrypt(JSONObject result) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is looked up by alias on each call, so after a new enrollment this picks up
        // whatever key the bridge left under the same alias.
        cipher.init(Cipher.DECRYPT_MODE, (SecretKey) keyStore.getKey("barangay_biometric_key", null),
                new GCMParameterSpec(128, Base64.decode(result.getString("iv"), Base64.NO_WRAP)));
        byte[] plain = cipher.doFinal(Base64.decode(result.getString("cipherText"), Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    @Test
    public void encryptWithBiometricRefusesANullPayload() throws Exception {
        assertEquals("ERROR", bridge.encryptWithBiometric("onNullPayload", null));
        // A null payload is refused before any prompt: ERROR is returned and the callback still
        // runs.
        assertEquals("INVALID_PAYLOAD", page.callback("onNullPayload").getString("errorCode"));
    }
}
