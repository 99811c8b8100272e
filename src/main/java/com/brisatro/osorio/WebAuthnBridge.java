/*
 * Exposes passkey registration and sign-in to script in a WebView. Requests go to the androidx
 * Credential Manager, and results come back by calling a named global JavaScript function. Each
 * create and get entry point first checks that a manager exists, then validates the callback name,
 * the request JSON and an optional HTTPS origin, and then starts an asynchronous call whose
 * callbacks run on a shared single thread. Results are flattened into JSON by the parse helpers
 * and passed to deliver, which posts a script to the WebView's UI thread. When the manager is
 * missing, or reports that no provider is configured, the request is handed to an attached
 * software passkey bridge instead. The two-argument overloads use a default origin set from page
 * script, and setWebView must be called before any result can reach the page.
 */
package com.brisatro.osorio;

import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialInterruptedException;
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds the activity that credential prompts are shown from and the Credential Manager fixed at
 * construction, plus the WebView, default origin and fallback bridge, which are all set later
 * through setters.
 */
public class WebAuthnBridge {

    private static final String TAG = "WebAuthnBridge";
    /**
     * A callback name must start with a letter, underscore or dollar sign and contain only those
     * characters, digits and dots. So "app.onPasskey" passes while "cb()" or "a;b" fail; dotted
     * names reach nested objects because deliver prefixes them with window.
     */
    private static final Pattern SAFE_CALLBACK = Pattern.compile("^[a-zA-Z_$][a-zA-Z0-9_$.]*$");
    // Strict HTTPS origin pattern (no path, no query, no fragment).
    private static final Pattern HTTPS_ORIGIN = Pattern.compile(
        "^https://[a-zA-Z0-9]([a-zA-Z0-9\\-]*[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9\\-]*[a-zA-Z0-9])?)*(:[0-9]+)?/?$"
    );

    /** Runs the Credential Manager's callbacks, one thread for every call and bridge. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final FragmentActivity activity;
    /**
     * Null when creation failed in the constructor; because the field is final, availability is
     * decided once, and every create and get entry point tests it before anything else.
     */
    private final CredentialManager credentialManager;
    /**
     * Every result reaches the page only through this view; while it is null, deliver logs and
     * drops results.
     */
    private WebView webView;
    /** Default HTTPS origin used when a caller passes none. */
    private String origin;
    /** Software passkey fallback, used when the Credential Manager is missing or has no provider configured. */
    private SoftwarePasskeyBridge softwarePasskeyBridge;

    /**
     * Creation errors are caught so the bridge can still be built; the manager then stays null,
     * which routes later requests to the software fallback or to a CREDENTIAL_MANAGER_UNAVAILABLE
     * error.
     */
    public WebAuthnBridge(FragmentActivity activity) {
        this.activity = activity;
        CredentialManager cm = null;
        try {
            cm = CredentialManager.create(activity);
            Log.i(TAG, "CredentialManager.create() succeeded — passkey support ENABLED. (apiLevel=" + Build.VERSION.SDK_INT + ")");
        } catch (Exception e) {
            // If creation throws, treat the Credential Manager as unavailable.
            Log.e(TAG, "CredentialManager.create() FAILED — passkey support disabled. "
                + "The software passkey fallback (barangay-biometric-override.js) will be used instead. "
                + "Error: " + e.getClass().getSimpleName() + ": " + safeMsg(e), e);
        }
        this.credentialManager = cm;
    }

    /**
     * Must be called before any flow completes, since deliver has no other route to the page.
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /** Wire up software passkey fallback bridge */
    public void setSoftwarePasskeyBridge(SoftwarePasskeyBridge bridge) {
        // Passing null detaches the fallback, so the create and get paths then report errors
        // instead of delegating.
        this.softwarePasskeyBridge = bridge;
        Log.i(TAG, "Software passkey fallback bridge attached: " + (bridge != null ? "ENABLED" : "disabled"));
    }

    /**
     * Set the default WebAuthn origin (RP origin) for the current page.
     * Origins that are not https:// are rejected and leave the current value unchanged.
     */
    @JavascriptInterface
    public void setOrigin(String originUrl) {
        if (originUrl != null && !HTTPS_ORIGIN.matcher(originUrl).matches()) {
            Log.w(TAG, "setOrigin: rejected invalid origin (must be https://): " + originUrl);
            return;
        }
        this.origin = originUrl;
        Log.d(TAG, "Default RP origin set to: " + originUrl);
    }

    @JavascriptInterface
    public String getOrigin() {
        // Page script gets an empty string rather than null when no default origin is set.
        return origin == null ? "" : origin;
    }

    @JavascriptInterface
    public String isAvailable() {
        // If building the object fails partway, the keys already set are still returned.
        JSONObject result = new JSONObject();
        try {
            // Reflects only the native manager, so it is false exactly when requests would go to
            // the software fallback or fail as unavailable.
            result.put("available", credentialManager != null);
            result.put("apiLevel", Build.VERSION.SDK_INT);
            result.put("provider", "androidx.credentials");
            result.put("origin", origin == null ? "" : origin);
            result.put("originConfigured", origin != null);
        } catch (Exception e) {
            Log.e(TAG, "isAvailable JSON build failed", e);
        }
        String payload = result.toString();
        Log.i(TAG, "isAvailable() → " + payload
            + (credentialManager == null ? " [Credential Manager is NULL — software fallback will activate]" : " [Credential Manager OK]"));
        return payload;
    }

    @JavascriptInterface
    public void createPasskey(String requestJson, String callbackName) {
        // Reads the default origin at call time, so a later setOrigin call affects only later
        // requests.
        createPasskey(requestJson, this.origin, callbackName);
    }

    @JavascriptInterface
    public void createPasskey(String requestJson, String originUrl, String callbackName) {
        // Availability is checked before any validation. On the fallback path, the request and
        // callback name go to SoftwarePasskeyBridge as given and the origin is not forwarded;
        // without a fallback, deliver still refuses an invalid callback name.
        if (credentialManager == null) {
            // Fallback to software passkey implementation
            if (softwarePasskeyBridge != null) {
                Log.i(TAG, "createPasskey: CredentialManager is null - delegating to SoftwarePasskeyBridge.");
                softwarePasskeyBridge.createPasskey(requestJson, callbackName);
            } else {
                deliver(callbackName, errorJson("CREDENTIAL_MANAGER_UNAVAILABLE",
                    "Credential Manager is not available on this device."));
            }
            return;
        }
        // An unusable callback name gets no reply at all, since deliver could not address it
        // anyway.
        if (!isSafeCallback(callbackName)) {
            Log.w(TAG, "createPasskey: rejected invalid callback name: " + callbackName);
            return;
        }
        // Whitespace-only input counts as empty here, but the untrimmed string is what gets
        // forwarded.
        if (requestJson == null || requestJson.trim().isEmpty()) {
            deliver(callbackName, errorJson("INVALID_REQUEST",
                "requestJson must be a non-empty publicKey options JSON string."));
            return;
        }
        // An empty origin counts as none; a given origin must be a valid HTTPS origin.
        String effectiveOrigin = (originUrl != null && !originUrl.isEmpty()) ? originUrl : null;
        if (effectiveOrigin != null && !HTTPS_ORIGIN.matcher(effectiveOrigin).matches()) {
            deliver(callbackName, errorJson("INVALID_ORIGIN",
                "origin must be an HTTPS URL (e.g. https://example.com). Got: " + effectiveOrigin));
            return;
        }

        Log.i(TAG, "createPasskey: starting — origin=" + effectiveOrigin + " callback=" + callbackName
            + " requestJsonLen=" + requestJson.length());

        try {
            // The request carries the page's JSON and the effective origin; the remaining
            // arguments are null or false.
            CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(
                requestJson, null, false, effectiveOrigin, null, false);

            // No cancellation signal is passed, so the flow runs until the provider answers. Both
            // callbacks run on EXECUTOR, not the UI thread, and reach the page only through
            // deliver.
            credentialManager.createCredentialAsync(
                activity, request, null, EXECUTOR,
                new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                    @Override
                    public void onResult(CreateCredentialResponse result) {
                        try {
                            JSONObject data = parseCreateResponse(result);
                            // With org.json, putting a null value removes the key, so "origin" is
                            // absent from the result when no origin was used.
                            data.put("origin", effectiveOrigin);
                            deliver(callbackName, successJson(data));
                        } catch (Exception e) {
                            // Malformed registration JSON or a null response ends here as
                            // RESPONSE_PARSE_ERROR instead of escaping on the executor thread.
                            Log.e(TAG, "Failed to parse create response", e);
                            deliver(callbackName, errorJson("RESPONSE_PARSE_ERROR",
                                "Could not parse the credential provider response: " + safeMsg(e)));
                        }
                    }

                    @Override
                    public void onError(CreateCredentialException e) {
                        // No provider configured: fall back to the software passkey implementation.
                        if (e instanceof CreateCredentialProviderConfigurationException && softwarePasskeyBridge != null) {
                            // The fallback receives only the request and the callback, not the
                            // origin. Every other error, including a provider-configuration error
                            // with no fallback attached, is mapped by createErrorJson.
                            Log.w(TAG, "createPasskey onError: provider not configured - delegating to SoftwarePasskeyBridge.", e);
                            softwarePasskeyBridge.createPasskey(requestJson, callbackName);
                        } else {
                            deliver(callbackName, createErrorJson(e));
                        }
                    }
                }
            );
        } catch (SecurityException se) {
            // If the origin can't be passed, try without it rather than failing.
            Log.w(TAG, "createPasskey: origin forwarding blocked by SecurityException (CREDENTIAL_MANAGER_SET_ORIGIN permission required on API 34+). Retrying with null origin.", se);
            // This catch sees only exceptions thrown while building or starting the request, not
            // errors reported later to onError. The retry cannot loop: the nested call's effective
            // origin is null, so a second SecurityException lands in the else branch.
            if (effectiveOrigin != null) {
                createPasskey(requestJson, null, callbackName);
            } else {
                deliver(callbackName, errorJson("ORIGIN_PERMISSION_DENIED",
                    "Setting an origin requires CREDENTIAL_MANAGER_SET_ORIGIN permission on API 34+: " + safeMsg(se)));
            }
        } catch (Exception e) {
            // Any other start failure, such as an exception from the request constructor, becomes
            // CREATE_START_FAILED.
            Log.e(TAG, "createPasskey failed to start", e);
            deliver(callbackName, errorJson("CREATE_START_FAILED",
                "Could not start the passkey creation flow: " + safeMsg(e)));
        }
    }

    @JavascriptInterface
    public void getPasskey(String requestJson, String callbackName) {
        // Like the create overload, this reads the stored default origin at call time.
        getPasskey(requestJson, this.origin, callbackName);
    }

    @JavascriptInterface
    public void getPasskey(String requestJson, String originUrl, String callbackName) {
        // Mirrors createPasskey: availability, callback name, request JSON and origin are checked
        // in that order before the flow starts.
        if (credentialManager == null) {
            // Fallback to software passkey implementation
            if (softwarePasskeyBridge != null) {
                Log.i(TAG, "getPasskey: CredentialManager is null - delegating to SoftwarePasskeyBridge.");
                softwarePasskeyBridge.getPasskey(requestJson, callbackName);
            } else {
                deliver(callbackName, errorJson("CREDENTIAL_MANAGER_UNAVAILABLE",
                    "Credential Manager is not available on this device."));
            }
            return;
        }
        if (!isSafeCallback(callbackName)) {
            Log.w(TAG, "getPasskey: rejected invalid callback name: " + callbackName);
            return;
        }
        if (requestJson == null || requestJson.trim().isEmpty()) {
            deliver(callbackName, errorJson("INVALID_REQUEST",
                "requestJson must be a non-empty publicKey options JSON string."));
            return;
        }
        String effectiveOrigin = (originUrl != null && !originUrl.isEmpty()) ? originUrl : null;
        if (effectiveOrigin != null && !HTTPS_ORIGIN.matcher(effectiveOrigin).matches()) {
            deliver(callbackName, errorJson("INVALID_ORIGIN",
                "origin must be an HTTPS URL (e.g. https://example.com). Got: " + effectiveOrigin));
            return;
        }

        Log.i(TAG, "getPasskey: starting — origin=" + effectiveOrigin + " callback=" + callbackName
            + " requestJsonLen=" + requestJson.length());

        try {
            // An empty allowed-providers set places no restriction on which provider may answer.
            GetPublicKeyCredentialOption option = new GetPublicKeyCredentialOption(
                requestJson,
                null, // clientDataHash
                Collections.emptySet() // allowedProviders
            );
            
            GetCredentialRequest.Builder builder = new GetCredentialRequest.Builder()
                .addCredentialOption(option);
            
            // Unlike the create request, the origin is attached through the builder, and only when
            // one is present.
            if (effectiveOrigin != null) {
                builder.setOrigin(effectiveOrigin);
            }

            GetCredentialRequest request = builder.build();

            // As in the create flow, both callbacks run on the shared EXECUTOR and answer only
            // through deliver.
            credentialManager.getCredentialAsync(
                activity, request, null, EXECUTOR,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        try {
                            JSONObject data = parseGetResponse(result);
                            // A null effective origin removes the key here too.
                            data.put("origin", effectiveOrigin);
                            deliver(callbackName, successJson(data));
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to parse get response", e);
                            deliver(callbackName, errorJson("RESPONSE_PARSE_ERROR",
                                "Could not parse the credential provider response: " + safeMsg(e)));
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // No provider configured: fall back to the software passkey implementation.
                        if (e instanceof GetCredentialProviderConfigurationException && softwarePasskeyBridge != null) {
                            // Delegation drops the origin. Every other error, and a
                            // provider-configuration error with no fallback attached, goes through
                            // getErrorJson.
                            Log.w(TAG, "getPasskey onError: provider not configured - delegating to SoftwarePasskeyBridge.", e);
                            softwarePasskeyBridge.getPasskey(requestJson, callbackName);
                        } else {
                            deliver(callbackName, getErrorJson(e));
                        }
                    }
                }
            );
        } catch (SecurityException se) {
            Log.w(TAG, "getPasskey: origin forwarding blocked by SecurityException (CREDENTIAL_MANAGER_SET_ORIGIN permission required on API 34+). Retrying with null origin.", se);
            // This is the same single retry as in createPasskey: the nested call has no origin, so
            // it cannot retry again.
            if (effectiveOrigin != null) {
                getPasskey(requestJson, null, callbackName);
            } else {
                deliver(callbackName, errorJson("ORIGIN_PERMISSION_DENIED",
                    "Setting an origin requires CREDENTIAL_MANAGER_SET_ORIGIN permission on API 34+: " + safeMsg(se)));
            }
        } catch (Exception e) {
            Log.e(TAG, "getPasskey failed to start", e);
            deliver(callbackName, errorJson("GET_START_FAILED",
                "Could not start the passkey authentication flow: " + safeMsg(e)));
        }
    }

    /**
     * Builds the object the page receives as "credential". The response type goes under
     * credentialKind and the parsed registration JSON under raw, and common top-level and response
     * fields are copied alongside so script can read them directly. A response without
     * registration JSON returns only kind, operation and nonPasskey.
     */
    private JSONObject parseCreateResponse(CreateCredentialResponse result) throws Exception {
        if (result == null) {
            throw new IllegalStateException("Null CreateCredentialResponse");
        }
        JSONObject json = new JSONObject();
        json.put("credentialKind", result.getType());
        json.put("operation", "registration");
        String registrationJson = null;
        if (result instanceof CreatePublicKeyCredentialResponse) {
            registrationJson = ((CreatePublicKeyCredentialResponse) result).getRegistrationResponseJson();
        }
        if (registrationJson == null) {
            json.put("nonPasskey", true);
            return json;
        }
        // Throws on malformed JSON, which onResult turns into RESPONSE_PARSE_ERROR.
        JSONObject parsed = new JSONObject(registrationJson);
        json.put("raw", parsed);
        if (parsed.has("id")) json.put("id", parsed.get("id"));
        if (parsed.has("rawId")) json.put("rawId", parsed.get("rawId"));
        if (parsed.has("type")) json.put("type", parsed.get("type"));
        if (parsed.has("authenticatorAttachment")) {
            json.put("authenticatorAttachment", parsed.get("authenticatorAttachment"));
        }
        if (parsed.has("response")) {
            JSONObject response = parsed.getJSONObject("response");
            // The same response object sits under both raw.response and response, and selected
            // fields are also copied to the top level. In the serialized payload, clientDataJSON,
            // for example, therefore appears three times.
            json.put("response", response);
            if (response.has("attestationObject")) {
                json.put("attestationObject", response.get("attestationObject"));
            }
            if (response.has("clientDataJSON")) {
                json.put("clientDataJSON", response.get("clientDataJSON"));
            }
            if (response.has("transports")) {
                json.put("transports", response.get("transports"));
            }
            if (response.has("publicKeyAlgorithm")) {
                json.put("publicKeyAlgorithm", response.get("publicKeyAlgorithm"));
            }
            if (response.has("publicKey")) {
                json.put("publicKey", response.get("publicKey"));
            }
        }
        return json;
    }

    /**
     * The assertion counterpart of parseCreateResponse. The type key here is credentialType, not
     * credentialKind, so page code handling both flows must read the matching name.
     */
    private JSONObject parseGetResponse(GetCredentialResponse result) throws Exception {
        if (result == null) {
            throw new IllegalStateException("Null GetCredentialResponse");
        }
        Credential credential = result.getCredential();
        JSONObject json = new JSONObject();
        json.put("credentialType", credential.getType());
        json.put("operation", "assertion");
        if (credential instanceof PublicKeyCredential) {
            PublicKeyCredential publicKeyCredential = (PublicKeyCredential) credential;
            String authJson = publicKeyCredential.getAuthenticationResponseJson();
            // Malformed JSON, or a response field that is not an object, throws here and becomes
            // RESPONSE_PARSE_ERROR in onResult.
            JSONObject parsed = new JSONObject(authJson);
            json.put("raw", parsed);
            if (parsed.has("id")) json.put("id", parsed.get("id"));
            if (parsed.has("rawId")) json.put("rawId", parsed.get("rawId"));
            if (parsed.has("type")) json.put("type", parsed.get("type"));
            if (parsed.has("response")) {
                JSONObject response = parsed.getJSONObject("response");
                json.put("response", response);
                if (response.has("authenticatorData")) {
                    json.put("authenticatorData", response.get("authenticatorData"));
                }
                if (response.has("clientDataJSON")) {
                    json.put("clientDataJSON", response.get("clientDataJSON"));
                }
                if (response.has("signature")) {
                    json.put("signature", response.get("signature"));
                }
                if (response.has("userHandle")) {
                    json.put("userHandle", response.get("userHandle"));
                }
            }
        } else {
            // Non-passkey credentials carry only their type and this flag.
            json.put("nonPasskey", true);
            json.put("credentialType", credential.getType());
        }
        return json;
    }

    /**
     * Maps a creation failure to an errorCode, a readable message and a name in the style of
     * WebAuthn DOMException names, with NotAllowedError as the default for cancellation and
     * interruption.
     */
    private JSONObject createErrorJson(CreateCredentialException e) {
        String code;
        String message;
        String name = "NotAllowedError";
        if (e instanceof CreateCredentialCancellationException) {
            code = "USER_CANCELED";
            message = "The user canceled the passkey creation prompt.";
        } else if (e instanceof CreateCredentialInterruptedException) {
            code = "INTERRUPTED";
            message = "The passkey creation flow was interrupted. Please retry.";
        } else if (e instanceof CreateCredentialProviderConfigurationException) {
            // This branch is reached only when no software fallback is attached, because onError
            // delegates to the fallback otherwise.
            code = "NO_PROVIDER";
            message = "No credential provider is configured for passkey creation.";
            name = "NotSupportedError";
        } else {
            code = "CREATE_FAILED";
            // Unknown failures keep the exception's class name, then a colon and the text from
            // safeMsg.
            message = e.getClass().getSimpleName() + ": " + safeMsg(e);
            name = "UnknownError";
        }
        Log.w(TAG, "createPasskey error: " + code + " — " + message, e);
        return errorJson(code, message, name);
    }

    /**
     * Uses the same mapping for sign-in failures, with one extra case for a missing credential.
     */
    private JSONObject getErrorJson(GetCredentialException e) {
        String code;
        String message;
        String name = "NotAllowedError";
        if (e instanceof GetCredentialCancellationException) {
            code = "USER_CANCELED";
            message = "The user canceled the passkey authentication prompt.";
        } else if (e instanceof GetCredentialInterruptedException) {
            code = "INTERRUPTED";
            message = "The passkey authentication flow was interrupted. Please retry.";
        } else if (e instanceof GetCredentialProviderConfigurationException) {
            code = "NO_PROVIDER";
            message = "No credential provider is configured for passkey authentication.";
            name = "NotSupportedError";
        } else if (e instanceof NoCredentialException) {
            // Keeps the default NotAllowedError name but gets its own code, which separates
            // "nothing to sign in with" from a cancellation.
            code = "NO_CREDENTIAL";
            message = "No matching passkey is available on this device. Please register one first.";
        } else {
            code = "GET_FAILED";
            message = e.getClass().getSimpleName() + ": " + safeMsg(e);
            name = "UnknownError";
        }
        Log.w(TAG, "getPasskey error: " + code + " — " + message, e);
        return errorJson(code, message, name);
    }

    /**
     * Null counts as unsafe, so a missing callback name fails every check that uses this method.
     */
    private boolean isSafeCallback(String name) {
        return name != null && SAFE_CALLBACK.matcher(name).matches();
    }

    private static String safeMsg(Throwable t) {
        // Falls back to the class name when there is no message. For example, a message-less
        // NullPointerException at start time yields "Could not start the passkey creation flow:
        // NullPointerException".
        String msg = t.getMessage();
        return msg == null ? t.getClass().getSimpleName() : msg;
    }

    private JSONObject errorJson(String code, String message) {
        // Omits the name key; used for validation, availability and parse errors.
        return errorJson(code, message, null);
    }

    /**
     * Produces {success:false, errorCode, errorMessage, message} plus an optional name. The
     * message is written under two keys, and null becomes an empty string in both.
     */
    private JSONObject errorJson(String code, String message, String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", false);
            json.put("errorCode", code);
            json.put("errorMessage", message == null ? "" : message);
            if (name != null) {
                json.put("name", name);
            }
            json.put("message", message == null ? "" : message);
        } catch (Exception ignored) {}
        return json;
    }

    private JSONObject successJson(JSONObject credential) {
        // Wraps a parsed credential as {success:true, credential:{...}}, which is the only success
        // shape sent to the page.
        JSONObject json = new JSONObject();
        try {
            json.put("success", true);
            json.put("credential", credential);
        } catch (Exception ignored) {}
        return json;
    }

    /**
     * Runs on the JavaScript-interface thread or on EXECUTOR. It only builds the script string
     * there and leaves all WebView access to the posted task.
     */
    private void deliver(String callbackName, JSONObject payload) {
        if (webView == null) {
            Log.e(TAG, "WebView reference is null; cannot deliver callback to " + callbackName);
            return;
        }
        // The callback name is spliced into script, so only plain identifiers are allowed.
        if (!isSafeCallback(callbackName)) {
            Log.w(TAG, "deliver: rejected invalid callback name: " + callbackName);
            return;
        }
        // The payload's JSON text is a valid JavaScript literal, so for callback "app.done" the
        // script becomes window.app.done({"success":true,...}). If the name does not exist on
        // window, the script fails inside the page and nothing is reported back here.
        final String script = "window." + callbackName + "(" + payload.toString() + ");";
        // WebView must only be used on its owning UI thread.
        webView.post(() -> {
            try {
                // A null result callback means the script's return value is ignored.
                webView.evaluateJavascript(script, null);
            } catch (Exception e) {
                Log.e(TAG, "evaluateJavascript failed for " + callbackName, e);
            }
        });
    }
}
