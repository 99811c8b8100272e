/*
 * Exposes device biometric checks and a biometric-gated AES-GCM encryption step to JavaScript
 * running in a WebView. checkAvailability answers synchronously. Each prompt method first asks
 * BiometricManager whether the needed authenticator class can be used. On failure it sends an
 * error object through deliverCallback and returns "ERROR". Otherwise it builds a BiometricPrompt
 * whose callbacks run on the shared single-thread executor, posts authenticate() to the UI thread
 * and returns "OK" at once, with the real result arriving later as a JSON object passed to the
 * named window function. The encryption path keeps one key under a fixed keystore alias, creates
 * it on first use, deletes and recreates it when the keystore reports it unusable, and stages the
 * payload in a field that the general prompt's success handler also reads.
 */
package com.brisatro.osorio;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BiometricBridge — JavaScript bridge exposing AndroidX BiometricPrompt
 * methods to the WebView:
 *
 *  - checkAvailability()  → synchronous JSON string
 *  - showBiometricPrompt(callbackName, title) → "OK"/"ERROR", async JS callback
 *  - showBiometricPrompt(callbackName, title, subtitle, negativeButtonText) → "OK"/"ERROR"
 *  - encryptWithBiometric(callbackName, payload) → "OK"/"ERROR", async JS callback
 *
 * All async results are delivered back to the web page by calling the JS function
 * whose name is given as callbackName, on the WebView's thread.
 *
 * @JavascriptInterface methods run on a WebView-controlled binder thread, so
 * BiometricPrompt.authenticate() is posted via activity.runOnUiThread() and
 * deliverCallback() posts to the WebView, which makes it safe from any thread.
 */
public class BiometricBridge {

    private static final String TAG = "BiometricBridge";

    /**
     * One alias for the whole app, so every bridge instance encrypts with the same keystore key,
     * and deleteBiometricKey removes it for all of them.
     */
    private static final String KEY_ALIAS = "barangay_biometric_key";

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Must agree with the key spec in createBiometricKey, which sets GCM block mode with no
     * padding; the keystore rejects a cipher whose mode or padding the key was not generated for.
     */
    private static final String TRANSFORMATION   = "AES/GCM/NoPadding";
    private static final int    GCM_TAG_BITS     = 128;

    /**
     * Serves as the Context for BiometricManager, as the host that BiometricPrompt attaches to,
     * and as the way to post authenticate() to the UI thread.
     */
    private final FragmentActivity activity;
    /**
     * Receives every asynchronous result; deliverCallback drops results when it is null.
     */
    private final WebView          webView;
    /**
     * All BiometricPrompt callbacks run on this single thread, not the main thread. Work posted
     * back to it runs only after the current callback returns. Shared by every bridge, so that a
     * bridge made for each new activity adds no thread.
     */
    private static final Executor  EXECUTOR = Executors.newSingleThreadExecutor();

    /** Stores the payload string while the biometric prompt is shown. */
    private String pendingEncryptPayload;

    public BiometricBridge(FragmentActivity activity, WebView webView) {
        // Only stores references; no keystore or biometric work happens until a bridge method is
        // called.
        this.activity = activity;
        this.webView  = webView;
    }

    // =========================================================================
    // checkAvailability()
    // =========================================================================

    @JavascriptInterface
    public String checkAvailability() {
        // Runs on the calling bridge thread and returns the JSON text directly rather than through
        // a callback. The available flag is judged against BIOMETRIC_WEAK, the same class
        // showBiometricPrompt checks, while encryptWithBiometric needs BIOMETRIC_STRONG, which
        // only shows up in biometricTypes.
        try {
            BiometricManager bm = BiometricManager.from(activity);
            int result = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);

            JSONObject json = new JSONObject();
            // Each known status maps to a fixed status string; only the success case leaves out
            // errorMessage.
            switch (result) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    json.put("available", true);
                    json.put("status",    "AVAILABLE");
                    break;

                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    json.put("available",    false);
                    json.put("status",       "ERROR_HW_UNAVAILABLE");
                    json.put("errorMessage", "Biometric hardware is currently unavailable. Try again later.");
                    break;

                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    json.put("available",    false);
                    json.put("status",       "ERROR_NONE_ENROLLED");
                    json.put("errorMessage", "No biometrics enrolled. Please set up fingerprint or face authentication in your device Settings.");
                    break;

                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    json.put("available",    false);
                    json.put("status",       "ERROR_NO_HARDWARE");
                    json.put("errorMessage", "No biometric hardware features on this device.");
                    break;

                case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                    json.put("available",    false);
                    json.put("status",       "ERROR_SECURITY_UPDATE_REQUIRED");
                    json.put("errorMessage", "A security update is required before biometrics can be used.");
                    break;

                case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                    json.put("available",    false);
                    json.put("status",       "ERROR_UNSUPPORTED");
                    json.put("errorMessage", "Biometric authentication is not supported on this device.");
                    break;

                // Any other code lands here and keeps the raw number in the message.
                default:
                    json.put("available",    false);
                    json.put("status",       "ERROR_UNKNOWN");
                    json.put("errorMessage", "Biometric availability could not be determined (code=" + result + ").");
                    break;
            }

            // Extended info: 3 = strong biometrics, 2 = weak biometrics, 1 = device credential
            List<Integer> types = new ArrayList<>();
            // Each class is probed on its own, so the list can hold any subset; for example,
            // biometrics that qualify only as weak plus a PIN, pattern or password set give [2,
            // 1], while nothing enrolled and no lock gives [].
            if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    == BiometricManager.BIOMETRIC_SUCCESS)
                types.add(3);
            if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    == BiometricManager.BIOMETRIC_SUCCESS)
                types.add(2);
            if (bm.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    == BiometricManager.BIOMETRIC_SUCCESS)
                types.add(1);
            // A JSONArray of Integer serialises as plain numbers, e.g. "biometricTypes":[3,2,1].
            json.put("biometricTypes", new JSONArray(types));

            String out = json.toString();
            Log.d(TAG, "checkAvailability: " + out);
            return out;

        } catch (Exception e) {
            // Any failure, including a JSONException from put, becomes an INTERNAL_ERROR object
            // with success false instead of an exception thrown into the bridge.
            Log.e(TAG, "checkAvailability: error", e);
            return errorJson("INTERNAL_ERROR", "Failed to check biometric availability: " + e.getMessage());
        }
    }

    // =========================================================================
    // showBiometricPrompt(callbackName, title)
    // =========================================================================

    @JavascriptInterface
    public String showBiometricPrompt(String callbackName, String title) {
        // Supplies a fixed subtitle and a null button label, which buildPromptInfo turns into
        // "Cancel".
        return showBiometricPrompt(
                callbackName, title,
                "Verify your identity to continue",
                null
        );
    }

    /**
     * showBiometricPrompt — main auth entry point.
     *
     * Called from JS binder thread. We:
     *   1. Pre-check canAuthenticate() synchronously
     *   2. Build the BiometricPrompt and its PromptInfo
     *   3. Call authenticate() on the main thread
     *   4. Deliver the result through deliverCallback()
     */
    @JavascriptInterface
    public String showBiometricPrompt(String callbackName,
                                      String title,
                                      String subtitle,
                                      String negativeButtonText) {
        // Pre-flight: check availability before showing prompt
        try {
            // The pre-check runs on the bridge thread before any prompt is built; on failure the
            // page gets both the "ERROR" return value and an asynchronous error callback.
            BiometricManager bm     = BiometricManager.from(activity);
            int              status = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            if (status != BiometricManager.BIOMETRIC_SUCCESS) {
                // Same status codes as checkAvailability but shorter texts; e.g.
                // BIOMETRIC_ERROR_NONE_ENROLLED yields errorCode "ERROR_NONE_ENROLLED".
                String errMsg = statusToMessage(status);
                String errJson = errorJson(statusToCode(status), errMsg);
                Log.w(TAG, "showBiometricPrompt: not available — " + errMsg);
                deliverCallback(callbackName, errJson);
                return "ERROR";
            }
        } catch (Exception e) {
            // e.getMessage() may be null, in which case errorJson substitutes "Unknown error".
            deliverCallback(callbackName, errorJson("INTERNAL_ERROR", e.getMessage()));
            return "ERROR";
        }

        // Passing the shared EXECUTOR makes every callback below run on that one background
        // thread, not the UI thread; callbackName is captured by the anonymous class.
        BiometricPrompt prompt = new BiometricPrompt(activity, EXECUTOR,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Reached for cancel, the negative button, lockout, timeout and the like;
                        // the raw BiometricPrompt code goes into nativeErrorCode, and a null
                        // errString is replaced by a message naming that code.
                        Log.w(TAG, "onAuthenticationError: code=" + errorCode + " msg=" + errString);
                        deliverCallback(callbackName, errorJson(
                                biometricErrorCodeToString(errorCode),
                                errString != null ? errString.toString() : "Authentication error (code " + errorCode + ")",
                                errorCode));
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        Log.d(TAG, "onAuthenticationSucceeded");
                        JSONObject json;
                        try {
                            json = new JSONObject();
                            json.put("success",            true);
                            // The library's int constant for how identity was proved, such as
                            // biometric versus device credential.
                            json.put("authenticationType", result.getAuthenticationType());

                            // If a cipher and a pending payload are present,
                            // encrypt the payload and return the ciphertext
                            BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
                            // Encryption here needs both a cipher on the result and a payload
                            // staged in the field that encryptWithBiometric fills; without either,
                            // the result reports encrypted false.
                            if (crypto != null && crypto.getCipher() != null
                                    && pendingEncryptPayload != null) {
                                // The field is copied and cleared before doFinal, so a later
                                // success does not encrypt the same payload again, even if this
                                // one throws.
                                String payload = pendingEncryptPayload;
                                pendingEncryptPayload = null;

                                Cipher cipher = crypto.getCipher();
                                byte[] cipherText = cipher.doFinal(
                                        payload.getBytes(StandardCharsets.UTF_8));
                                // The keystore chose this nonce at init; the page needs it
                                // together with cipherText to decrypt later.
                                byte[] iv = cipher.getIV();

                                json.put("cipherText", base64(cipherText));
                                json.put("iv",         base64(iv));
                                json.put("encrypted",  true);
                            } else {
                                json.put("encrypted",  false);
                            }
                        } catch (Exception e) {
                            // On any failure the page still gets success true, now carrying a
                            // warning and no encrypted flag; if even that put fails, an empty
                            // object {} is sent.
                            Log.e(TAG, "onAuthenticationSucceeded: build JSON failed", e);
                            json = new JSONObject();
                            try {
                                json.put("success",  true);
                                json.put("warning",  "Result built without crypto details: " + e.getMessage());
                            } catch (Exception ex) { json = new JSONObject(); }
                        }
                        // The single result the page receives for a successful prompt; rejected
                        // attempts below send nothing.
                        deliverCallback(callbackName, json.toString());
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // Individual attempt failed but prompt still open — no callback
                        Log.d(TAG, "onAuthenticationFailed (individual attempt rejected)");
                    }
                });

        // BIOMETRIC_WEAK here matches the pre-check above.
        BiometricPrompt.PromptInfo info = buildPromptInfo(title, subtitle, negativeButtonText,
                BiometricManager.Authenticators.BIOMETRIC_WEAK);

        // BiometricPrompt.authenticate() is called on the main thread
        activity.runOnUiThread(() -> {
            // authenticate must run on the main thread, so it is posted; since the method has
            // already returned "OK" by then, a throw can only be reported through an
            // INTERNAL_ERROR callback.
            try {
                prompt.authenticate(info);
            } catch (Exception e) {
                Log.e(TAG, "showBiometricPrompt: authenticate() threw", e);
                deliverCallback(callbackName, errorJson("INTERNAL_ERROR", e.getMessage()));
            }
        });

        // "OK" means only that the prompt was scheduled.
        return "OK";
    }

    // =========================================================================
    // encryptWithBiometric(callbackName, payload)
    // =========================================================================

    @JavascriptInterface
    public String encryptWithBiometric(String callbackName, String payload) {
        // A null payload is turned away before any biometric or keystore work; an empty string
        // passes and encrypts to a ciphertext holding only the GCM tag.
        if (payload == null) {
            deliverCallback(callbackName, errorJson("INVALID_PAYLOAD", "Payload is null."));
            return "ERROR";
        }

        // Pre-flight check
        try {
            BiometricManager bm     = BiometricManager.from(activity);
            // Requires BIOMETRIC_STRONG to match the key's authentication class, so a device with
            // only weak biometrics passes checkAvailability yet fails here.
            int              status = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            if (status != BiometricManager.BIOMETRIC_SUCCESS) {
                deliverCallback(callbackName, errorJson(statusToCode(status), statusToMessage(status)));
                return "ERROR";
            }
        } catch (Exception e) {
            deliverCallback(callbackName, errorJson("INTERNAL_ERROR", e.getMessage()));
            return "ERROR";
        }

        // getCipherForEncryption may throw one of the two key exceptions caught at the end, which
        // lead to a delete-and-retry, or anything else, which ends in KEY_SETUP_FAILED.
        try {
            // Get or create the key, then init Cipher (GCM-encrypt mode)
            Cipher cipher = getCipherForEncryption();
            // A single slot, which a second call before this prompt finishes overwrites; this
            // prompt's success encrypts its own payload all the same.
            this.pendingEncryptPayload = payload;

            // The cipher is handed to authenticate inside a CryptoObject, so the key, which needs
            // user authentication for each use, only becomes usable for doFinal once this prompt
            // succeeds.
            BiometricPrompt prompt = new BiometricPrompt(activity, EXECUTOR,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // Clears the staged payload so the general prompt's success handler
                            // does not pick it up later.
                            BiometricBridge.this.pendingEncryptPayload = null;
                            Log.w(TAG, "encryptWithBiometric error: " + errorCode);
                            deliverCallback(callbackName, errorJson(
                                    biometricErrorCodeToString(errorCode),
                                    errString != null ? errString.toString() : "Authentication error (code " + errorCode + ")",
                                    errorCode));
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            // Run encryption + JS delivery on the bridge executor
                            EXECUTOR.execute(() -> {
                                // Queued from inside an EXECUTOR callback, so the task starts only
                                // after this callback returns, still on the same single thread and
                                // in order with other prompt callbacks.
                                try {
                                    BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
                                    // With no cipher on the result nothing can be encrypted, so
                                    // the page gets NO_CIPHER with success false.
                                    if (crypto == null || crypto.getCipher() == null) {
                                        deliverCallback(callbackName, errorJson("NO_CIPHER",
                                                "CryptoObject was null."));
                                        return;
                                    }
                                    Cipher c = crypto.getCipher();
                                    // This call's own payload, so that a second call staged
                                    // before this prompt ends can't swap it. The field is still
                                    // cleared.
                                    BiometricBridge.this.pendingEncryptPayload = null;

                                    // Encodes the payload as UTF-8 before encrypting; e.g. "héllo"
                                    // is 6 bytes and, with the 128-bit GCM tag appended, gives 22
                                    // bytes of ciphertext, which Base64 turns into 32 characters.
                                    byte[] cipherText = c.doFinal(
                                            payload.getBytes(StandardCharsets.UTF_8));
                                    // Without this IV in the result the ciphertext could not be
                                    // decrypted.
                                    byte[] iv = c.getIV();

                                    JSONObject json = new JSONObject();
                                    json.put("success",    true);
                                    json.put("encrypted",  true);
                                    json.put("cipherText", base64(cipherText));
                                    json.put("iv",         base64(iv));
                                    deliverCallback(callbackName, json.toString());

                                } catch (Exception e) {
                                    // Any failure in doFinal or while building the JSON reaches
                                    // the page as ENCRYPT_FAILED with the exception message.
                                    Log.e(TAG, "encryptWithBiometric: encrypt failed", e);
                                    deliverCallback(callbackName, errorJson(
                                            "ENCRYPT_FAILED", e.getMessage()));
                                }
                            });
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            Log.d(TAG, "encryptWithBiometric: individual attempt rejected");
                        }
                    });

            // Title and subtitle are fixed here rather than taken from the page, and the null
            // button label becomes "Cancel".
            BiometricPrompt.PromptInfo info = buildPromptInfo(
                    "Biometric Authentication Required",
                    "Verify your identity to encrypt your data",
                    null,
                    BiometricManager.Authenticators.BIOMETRIC_STRONG);

            activity.runOnUiThread(() -> {
                try {
                    // Binds the cipher from getCipherForEncryption to this prompt; if authenticate
                    // throws, the staged payload is cleared and INTERNAL_ERROR is delivered.
                    prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
                } catch (Exception e) {
                    this.pendingEncryptPayload = null;
                    Log.e(TAG, "encryptWithBiometric: authenticate() threw", e);
                    deliverCallback(callbackName, errorJson("INTERNAL_ERROR", e.getMessage()));
                }
            });

        } catch (UnrecoverableKeyException | KeyPermanentlyInvalidatedException e) {
            // Key could not be recovered, or a new enrollment invalidated it — delete it and
            // retry, which creates a new key
            Log.w(TAG, "encryptWithBiometric: key invalidated, recreating", e);
            // Once the alias is gone, getKey returns null in the retry, so a fresh key is
            // generated; anything encrypted under the old key cannot be decrypted with the new
            // one.
            deleteBiometricKey();
            // Posted rather than called directly, so the retry runs later on the main thread,
            // repeats the null and pre-flight checks and sends its own callbacks; its return value
            // is discarded and this call still returns "OK".
            activity.runOnUiThread(() -> encryptWithBiometric(callbackName, payload));
        } catch (Exception e) {
            // Covers failures after the payload was staged, such as building the prompt, so no
            // stale payload stays in the field.
            this.pendingEncryptPayload = null;
            Log.e(TAG, "encryptWithBiometric: setup failed", e);
            deliverCallback(callbackName, errorJson("KEY_SETUP_FAILED", e.getMessage()));
            return "ERROR";
        }

        // Also returned after the key-recreation retry has been scheduled.
        return "OK";
    }

    // =========================================================================
    // JS callback delivery — SAFE from any thread via webView.post()
    // =========================================================================

    /**
     * Calls the named JS function with the JSON result as its argument.
     * Always executes on the WebView's thread via webView.post().
     *
     * The callback name is validated to be a safe identifier before embedding
     * in JS to prevent script injection.
     */
    private void deliverCallback(String callbackName, String json) {
        // With no name or no WebView the result is dropped apart from the log line; callers still
        // return their status string.
        if (callbackName == null || callbackName.isEmpty() || webView == null) {
            Log.d(TAG, "deliverCallback: skipped (callbackName=" + callbackName + ")");
            return;
        }

        // Callback name safety check: only alphanumeric, $, _, and .
        if (!callbackName.matches("^[a-zA-Z_$][a-zA-Z0-9_$.]*$")) {
            // The pattern needs a letter, _ or $ first, then letters, digits, _, $ or dots, so
            // onBio or app_cb1 pass and any name with a quote, bracket or space is refused before
            // it reaches the script text.
            Log.w(TAG, "deliverCallback: invalid callback name '" + callbackName + "'");
            return;
        }

        // The JSON is embedded as a bare JS object literal so the page receives an object.
        String safeJson = safeJsonArg(json);

        // The name is used as one window[...] key, so app.cb is read as a property named "app.cb",
        // not a nested path; the script checks for a function, warns in the console otherwise, and
        // catches errors the page callback throws.
        final String  script  = "try{if(typeof window['" + callbackName + "']===" +
                                 "'function'){window['" + callbackName + "'](" + safeJson +
                                 ");}else{console.warn('BiometricBridge: callback " + callbackName +
                                 " is not defined');}}" +
                                "catch(e){console.error('BiometricBridge callback error:',e);}";
        if (webView != null) {
            // Queues the script on the WebView's thread, which evaluateJavascript requires;
            // results from the bridge thread, the UI thread and EXECUTOR all pass through here.
            webView.post(() -> {
                try {
                    webView.evaluateJavascript(script, null);
                } catch (Exception e) {
                    Log.e(TAG, "deliverCallback: evaluateJavascript failed", e);
                }
            });
        }
    }

    /**
     * Returns the JSON string as a raw JS expression, wrapped in parentheses,
     * so that it is parsed as an object on the JS side.
     */
    private String safeJsonArg(String json) {
        // A null JSON becomes the JS literal null, so the page callback receives null; otherwise
        // text like {"success":true} is wrapped in parentheses so it is read as an object
        // expression.
        if (json == null) return "null";
        return "(" + json + ")";
    }

    private static String base64(byte[] data) {
        // NO_WRAP keeps the output on one line with no trailing newline, so it sits in the JSON as
        // a single string value.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String errorJson(String code, String message) {
        // Used for errors that carry no BiometricPrompt code; 0 tells the three-argument form to
        // leave nativeErrorCode out.
        return errorJson(code, message, 0);
    }

    private static String errorJson(String code, String message, int nativeErrorCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("success",      false);
            json.put("errorCode",    code    != null ? code    : "UNKNOWN");
            json.put("errorMessage", message != null ? message : "Unknown error");
            // 0 marks "no code": a code of 5 adds "nativeErrorCode":5, while 0 omits the field.
            if (nativeErrorCode != 0)
                json.put("nativeErrorCode", nativeErrorCode);
            return json.toString();
        } catch (Exception e) {
            // Fallback if JSON building throws: the same three fields built by string
            // concatenation, without nativeErrorCode.
            return "{\"success\":false,\"errorCode\":\"" + code + "\",\"errorMessage\":\"" + message + "\"}";
        }
    }

    private static String statusToMessage(int status) {
        // Called only from the pre-flight checks, and only after a non-success status, so the
        // SUCCESS case is never reached from them.
        switch (status) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return "Available";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return "No biometrics enrolled. Set up fingerprint or face in Settings.";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                return "No biometric hardware on this device.";
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return "Biometric hardware is currently unavailable.";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                return "A security update is required before biometrics can be used.";
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                return "Biometric authentication is not supported.";
            default:
                return "Unknown biometric status (code " + status + ").";
        }
    }

    private static String statusToCode(int status) {
        // Produces the same strings as checkAvailability's status field, so the page can compare
        // an errorCode against it.
        switch (status) {
            case BiometricManager.BIOMETRIC_SUCCESS:                    return "AVAILABLE";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:        return "ERROR_NONE_ENROLLED";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:          return "ERROR_NO_HARDWARE";
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:       return "ERROR_HW_UNAVAILABLE";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED: return "ERROR_SECURITY_UPDATE_REQUIRED";
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:          return "ERROR_UNSUPPORTED";
            default:                                                     return "ERROR_UNKNOWN";
        }
    }

    private static String biometricErrorCodeToString(int code) {
        // Names for the codes onAuthenticationError receives, without the ERROR_ prefix; an
        // unlisted code keeps its number, e.g. 99 becomes "UNKNOWN_ERROR_99".
        switch (code) {
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:               return "HW_UNAVAILABLE";
            case BiometricPrompt.ERROR_UNABLE_TO_PROCESS:            return "UNABLE_TO_PROCESS";
            case BiometricPrompt.ERROR_TIMEOUT:                      return "TIMEOUT";
            case BiometricPrompt.ERROR_NO_SPACE:                     return "NO_SPACE";
            case BiometricPrompt.ERROR_CANCELED:                     return "CANCELED";
            case BiometricPrompt.ERROR_USER_CANCELED:                return "USER_CANCELED";
            case BiometricPrompt.ERROR_LOCKOUT:                      return "LOCKOUT";
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:            return "LOCKOUT_PERMANENT";
            case BiometricPrompt.ERROR_NO_BIOMETRICS:                return "NO_BIOMETRICS";
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:               return "HW_NOT_PRESENT";
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:              return "NEGATIVE_BUTTON";
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:         return "NO_DEVICE_CREDENTIAL";
            case BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED:     return "SECURITY_UPDATE_REQUIRED";
            case BiometricPrompt.ERROR_VENDOR:                       return "VENDOR_ERROR";
            default:                                                 return "UNKNOWN_ERROR_" + code;
        }
    }

    // =========================================================================
    // BiometricPrompt.PromptInfo builder
    // =========================================================================

    private BiometricPrompt.PromptInfo buildPromptInfo(String title,
                                                        String subtitle,
                                                        String negativeButtonText,
                                                        int    allowedAuthenticators) {

        // A null title falls back to a fixed default because build() refuses an empty title.
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title != null ? title : "Authentication Required")
                .setAllowedAuthenticators(allowedAuthenticators)
                // No explicit confirmation step after passive biometrics
                .setConfirmationRequired(false);

        // subtitle is optional
        if (subtitle != null && !subtitle.isEmpty()) {
            builder.setSubtitle(subtitle);
        }

        // Use the caller's negative button label, or "Cancel" by default
        if (negativeButtonText != null && !negativeButtonText.isEmpty()) {
            // A negative button is always set, which build() requires when allowedAuthenticators
            // excludes DEVICE_CREDENTIAL, as both callers' values do; allowing DEVICE_CREDENTIAL
            // would instead make build() reject any negative button text.
            builder.setNegativeButtonText(negativeButtonText);
        } else {
            builder.setNegativeButtonText("Cancel");
        }

        return builder.build();
    }

    // =========================================================================
    // Crypto key management (for encryptWithBiometric path only)
    // =========================================================================

    private Cipher getCipherForEncryption() throws Exception {
        // load(null) must run before any lookup; the key under KEY_ALIAS is reused if present and
        // generated only when getKey returns null.
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);

        SecretKey key = (SecretKey) ks.getKey(KEY_ALIAS, null);
        if (key == null) {
            key = createBiometricKey();
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the keystore picks a fresh random one for each cipher; init is also
        // where a key invalidated by new enrollment throws KeyPermanentlyInvalidatedException,
        // which encryptWithBiometric handles by recreating the key.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    private SecretKey createBiometricKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);

        // Naming the AndroidKeyStore provider makes the generated key live inside the keystore
        // under KEY_ALIAS rather than in app memory.
        KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);

        KeyGenParameterSpec spec;
        int purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;

        // From API 30 a 0-second timeout with AUTH_BIOMETRIC_STRONG means each use of the key
        // needs its own strong-biometric authentication through a CryptoObject; below that,
        // requiring authentication with no validity duration gives the same per-use rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            spec = new KeyGenParameterSpec.Builder(KEY_ALIAS, purposes)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(
                            0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build();
        } else {
            // Both branches set invalidation on new biometric enrollment, which is what later
            // makes cipher init throw KeyPermanentlyInvalidatedException.
            spec = new KeyGenParameterSpec.Builder(KEY_ALIAS, purposes)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build();
        }

        keyGen.init(spec);
        // generateKey stores the key under KEY_ALIAS as it creates it and returns a handle to it.
        return keyGen.generateKey();
    }

    private void deleteBiometricKey() {
        // Failures are logged and swallowed, so the retry in encryptWithBiometric goes ahead
        // either way; if the old entry survived, its getKey finds that key again.
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
            ks.load(null);
            ks.deleteEntry(KEY_ALIAS);
            Log.d(TAG, "Deleted invalidated biometric key");
        } catch (Exception e) {
            Log.w(TAG, "deleteBiometricKey: could not delete key", e);
        }
    }
}
