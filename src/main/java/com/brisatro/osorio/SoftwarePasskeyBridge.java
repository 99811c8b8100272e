/*
 * Provides WebAuthn passkey registration and sign-in for a WebView page when Android Credential
 * Manager has no provider. Each public entry point parses the options JSON and runs a biometric
 * prompt through showBiometricAndContinue. Only in that prompt's success callback does it build
 * the client data and authenticator data, then either an attestation object or an ECDSA signature.
 * Key pairs live in the Android keystore under the alias "passkey_" + rpId + ":" + credential id,
 * while SharedPreferences hold a marker per alias, the public key, a comma-joined index of aliases
 * and a per-alias sign counter. Results and errors reach the page through deliver, which posts a
 * window[callback](result) call onto the WebView's thread.
 */
package com.brisatro.osorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Software passkey provider for WebAuthn operations, used when Credential Manager
 * has no provider.
 *
 * After a BiometricPrompt check, this bridge generates an ES256 (P-256) key pair in the
 * AndroidKeyStore, lists it in SharedPreferences and produces WebAuthn responses with an
 * attestation object of fmt="none".
 *
 * CALLBACK PROTOCOL:
 *   Create success: window[callback]({ success: true,  credential: { id, rawId, type, response:{clientDataJSON,attestationObject} } })
 *   Create failure: window[callback]({ success: false, errorCode, errorMessage, message, name })
 *   Get    success: window[callback]({ success: true,  credential: { id, rawId, type, response:{clientDataJSON,authenticatorData,signature} } })
 *   Get    failure: window[callback]({ success: false, errorCode, errorMessage, message, name })
 */
public class SoftwarePasskeyBridge {

    private static final String TAG = "SoftwarePasskeyBridge";

    // SharedPreferences: credential storage
    private static final String PREFS_NAME   = "barangay_software_passkeys";
    /**
     * An alias reads prefix + rpId + ":" + base64url id; getPasskey recovers the id as the text
     * after the first colon, and findCredentialForRpId matches on prefix + rpId + ":".
     */
    private static final String KEY_PREFIX    = "passkey_";   // prefix per credential
    /**
     * Value is a comma-joined list of aliases, appended to by createPasskey and read first by
     * findCredentialForRpId before it falls back to scanning every preference key.
     */
    private static final String KEY_INDEX     = "passkey_index"; // comma-sep list of keys
    // Stored under a credential's key when its private key is kept in this keystore
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * Used to open the preferences, to query BiometricManager, to host the BiometricPrompt and to
     * reach the UI thread through runOnUiThread.
     */
    private final FragmentActivity activity;
    /** Shared by every bridge, so that a bridge made for each new activity adds no thread. */
    private static final Executor  EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Opened once in the constructor and shared by both flows; holds aliases, public keys, the
     * index and sign counters in one file.
     */
    private final SharedPreferences prefs;
    /**
     * When this is null, deliver logs and drops every result, so the page never hears back.
     */
    private final WebView          webView;

    /**
     * Only stores references and opens the preferences file; no key or prompt work happens until
     * createPasskey or getPasskey is called.
     */
    public SoftwarePasskeyBridge(FragmentActivity activity, WebView webView) {
        this.activity = activity;
        this.webView  = webView;
        this.prefs    = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Log.i(TAG, "SoftwarePasskeyBridge initialized — will be used when Credential Manager has no provider.");
    }

    // =========================================================================
    // JS-callable: createPasskey
    // =========================================================================

    /**
     * Registers a new software passkey after biometric verification.
     *
     * @param optionsJson  Standard WebAuthn PublicKeyCredentialCreationOptions (JSON string)
     * @param callbackName Name of the window.* callback function to invoke on completion
     */
    public void createPasskey(String optionsJson, String callbackName) {
        Log.i(TAG, "createPasskey: starting software fallback — callback=" + callbackName);
        try {
            // A malformed options string throws here and is caught at the bottom of this method,
            // so the page receives INVALID_REQUEST without any prompt being shown.
            final JSONObject options = new JSONObject(optionsJson);
            final String rpId;

            // Extract rp.id
            if (options.optJSONObject("rp") != null) {
                // optString falls back to "", so a missing rp object and a missing rp.id both end
                // up as an empty rpId, which the check below rejects.
                rpId = options.optJSONObject("rp").optString("id", "");
            } else {
                rpId = "";
            }
            // The challenge is kept as the page's base64url text and copied verbatim into
            // clientDataJSON; it is never decoded here.
            final String challengeB64u = options.optString("challenge", "");
            final String userIdB64u   = options.optJSONObject("user") != null
                ? options.optJSONObject("user").optString("id", "")
                : "";

            // Rejects before any biometric prompt, so a bad request costs the user no interaction.
            if (rpId.isEmpty() || challengeB64u.isEmpty()) {
                deliverError(callbackName, "INVALID_REQUEST",
                        "Missing rp.id or challenge in passkey options.", "UnknownError");
                return;
            }

            // Show biometric prompt, then generate the credential.
            showBiometricAndContinue(callbackName, "Enable Biometric Quick-Login",
                    new BiometricCallback() {
                // BiometricPrompt runs this on EXECUTOR, so the key generation and encoding below
                // happen on that single background thread rather than on the UI thread.
                @Override public void onSuccess() {
                    try {
                        // Generate a unique alias for this credential
                        byte[] credentialIdBytes = new byte[16];
                        // 16 random bytes encode to 22 base64url characters (128 bits over 6 bits
                        // per character, rounded up, with no padding), which become both the
                        // credential id and part of the keystore alias.
                        new SecureRandom().nextBytes(credentialIdBytes);
                        String credentialIdB64u = base64UrlEncode(credentialIdBytes);
                        // For rpId "example.com" the alias is "passkey_example.com:" followed by
                        // the 22-character id; the colon keeps "example.com" from matching aliases
                        // of "example.com.au".
                        String credentialKeyId  = KEY_PREFIX + rpId + ":" + credentialIdB64u;

                        // ── Generate P-256 key pair in the keystore, under that alias ─
                        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                                KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
                        // The key is authorized only for signing with a SHA-256 digest, which is
                        // what getPasskey's SHA256withECDSA needs when it later signs with this
                        // alias.
                        kpg.initialize(new KeyGenParameterSpec.Builder(credentialKeyId,
                                KeyProperties.PURPOSE_SIGN)
                                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                                .setDigests(KeyProperties.DIGEST_SHA256)
                                .build());
                        // The random 16-byte id makes the alias new for each registration, so this
                        // does not replace an earlier key for the same relying party.
                        KeyPair kp = kpg.generateKeyPair();

                        // Build origin from rpId
                        String origin = "https://" + rpId;

                        // ── Build clientDataJSON ─────────────────────────────────────
                        JSONObject clientData = new JSONObject();
                        clientData.put("type",      "webauthn.create");
                        clientData.put("challenge", challengeB64u);
                        clientData.put("origin",    origin);
                        clientData.put("crossOrigin", false);
                        // These exact bytes are base64url-encoded for the response, so the relying
                        // party checks the bytes built here, not a re-serialization of the object.
                        byte[] clientDataBytes = clientData.toString().getBytes(StandardCharsets.UTF_8);

                        // ── Build authenticatorData ──────────────────────────────────
                        // rpIdHash (32 bytes) + flags (1 byte) + signCount (4 bytes)
                        // + AAGUID (16 zero bytes) + credentialIdLen (2 bytes) + credentialId
                        // + credentialPublicKey (COSE_Key, CBOR)
                        byte[] rpIdHash    = sha256(rpId.getBytes(StandardCharsets.UTF_8));
                        // Bit 0 is user present, bit 2 user verified and bit 6 attested credential
                        // data included: 0x01 | 0x04 | 0x40 = 0x45.
                        byte[] flags       = new byte[]{0x45}; // UP=1, UV=1, AT=1 (credential data follows)
                        // Registration reports a count of 1; getPasskey's stored counter starts
                        // from that default, so the first assertion reports 2.
                        byte[] signCount   = intToBytes(1);
                        byte[] aaguid      = new byte[16]; // all-zero AAGUID
                        // Written big-endian as 0x00 0x10 and must equal credentialIdBytes.length,
                        // since the relying party uses it to find where the id ends and the COSE
                        // key begins.
                        byte[] lenBytes    = shortToBytes((short) 16); // credId length

                        // Yields 77 bytes for a P-256 key, so the authData built next is 32 + 1 +
                        // 4 + 16 + 2 + 16 + 77 = 148 bytes.
                        byte[] coseKey     = buildCoseKey(kp.getPublic());

                        // Argument order is the WebAuthn byte layout; swapping any two pieces
                        // changes offsets the relying party parses by position.
                        byte[] authData    = concat(rpIdHash, flags, signCount, aaguid,
                                                    lenBytes, credentialIdBytes, coseKey);

                        // ── Build attestationObject (CBOR, fmt=none) ─────────────────
                        byte[] attestationObject = cborEncodeAttestation(authData);

                        // The private key stays in the keystore; SharedPreferences keep a mark of
                        // that and the X.509 public key.
                        prefs.edit()
                            .putString(credentialKeyId, ANDROID_KEYSTORE)
                            .putString(credentialKeyId + "_pub",
                                Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP))
                            .apply();

                        // Add to credential index
                        String existingIndex = prefs.getString(KEY_INDEX, "");
                        // A substring test on the joined index keeps the same alias from being
                        // appended twice; with a fresh random id it normally passes.
                        if (!existingIndex.contains(credentialKeyId)) {
                            // The first alias is stored bare and later ones get a comma separator,
                            // so splitting on "," in findCredentialForRpId yields no empty
                            // entries.
                            String newIndex = existingIndex.isEmpty() ? credentialKeyId
                                : existingIndex + "," + credentialKeyId;
                            // apply() updates the in-memory preferences at once and writes to disk
                            // later, so a getPasskey call made right after sees the new alias.
                            prefs.edit().putString(KEY_INDEX, newIndex).apply();
                        }

                        // ── Deliver success to WebView ─────────────────────────────
                        JSONObject credential = new JSONObject();
                        // rawId is sent as the same base64url text as id, not as raw bytes.
                        credential.put("id",       credentialIdB64u);
                        credential.put("rawId",    credentialIdB64u);
                        credential.put("type",     "public-key");

                        JSONObject response = new JSONObject();
                        response.put("clientDataJSON",      base64UrlEncode(clientDataBytes));
                        response.put("attestationObject",
                                base64UrlEncode(attestationObject));

                        credential.put("response", response);

                        Log.i(TAG, "createPasskey: SUCCESS — credId=" + credentialIdB64u
                                + " rpId=" + rpId);
                        // Posts to the WebView thread from this background thread through deliver.
                        deliverSuccess(callbackName, credential);

                    } catch (Exception e) {
                        // Any exception after the prompt, from the keystore, JSON or encoding, is
                        // reported as CREATE_FAILED with the exception's message or class name.
                        Log.e(TAG, "createPasskey: crypto/build failed", e);
                        deliverError(callbackName, "CREATE_FAILED",
                            "Software passkey creation failed: " + safeMsg(e), "UnknownError");
                    }
                }

                // Receives biometric codes such as USER_CANCELED, as well as
                // BIOMETRIC_NOT_AVAILABLE and INTERNAL_ERROR from the pre-flight checks.
                @Override public void onError(String code, String message) {
                    // A user cancel becomes NotAllowedError, the DOMException name WebAuthn uses
                    // when the user dismisses the ceremony; every other code becomes UnknownError.
                    String mappedName = isCancelCode(code) ? "NotAllowedError" : "UnknownError";
                    deliverError(callbackName, code, message, mappedName);
                }
            });

        } catch (Exception e) {
            // Catches JSON parse errors and anything thrown before the prompt is shown, including
            // exceptions from building the prompt info.
            Log.e(TAG, "createPasskey: parse/options failed", e);
            deliverError(callbackName, "INVALID_REQUEST",
                "Could not parse passkey options: " + safeMsg(e), "UnknownError");
        }
    }

    // =========================================================================
    // JS-callable: getPasskey (sign)
    // =========================================================================

    /**
     * Signs a WebAuthn assertion with a stored software passkey after biometric verification.
     *
     * @param optionsJson  Standard WebAuthn PublicKeyCredentialRequestOptions (JSON string)
     * @param callbackName Name of the window.* callback function to invoke on completion
     */
    public void getPasskey(String optionsJson, String callbackName) {
        Log.i(TAG, "getPasskey: starting software fallback — callback=" + callbackName);
        try {
            JSONObject options = new JSONObject(optionsJson);
            // Request options carry rpId at the top level, unlike creation options, which nest it
            // under rp.id.
            String rpId            = options.optString("rpId", "");
            final String challengeB64u = options.optString("challenge", "");

            if (rpId.isEmpty() || challengeB64u.isEmpty()) {
                deliverError(callbackName, "INVALID_REQUEST",
                        "Missing rpId or challenge in passkey options.", "UnknownError");
                return;
            }

            // Find a stored credential for this rpId, among those the server allows
            final String credentialKeyId = findCredentialForRpId(rpId,
                    options.optJSONArray("allowCredentials"));
            // A null means no alias for this rpId passed the allowCredentials filter, reported as
            // NotAllowedError so the page handles it like a declined request.
            if (credentialKeyId == null) {
                Log.w(TAG, "getPasskey: no stored credential for rpId=" + rpId);
                deliverError(callbackName, "NO_CREDENTIAL",
                    "No passkey registered for " + rpId
                    + ". Please enable biometric login first.", "NotAllowedError");
                return;
            }

            // For "passkey_example.com:AbC…" this yields "AbC…", the same base64url id returned at
            // registration.
            final String credIdB64u = credentialKeyId.substring(
                    credentialKeyId.indexOf(':') + 1);
            // Read before prompting so a missing entry fails at once; the value is either the
            // keystore marker or a base64 PKCS#8 key from an older registration.
            final String storedKeyEntry = prefs.getString(credentialKeyId, null);
            if (storedKeyEntry == null) {
                deliverError(callbackName, "KEY_NOT_FOUND",
                    "The stored passkey key could not be loaded.", "UnknownError");
                return;
            }

            // Show biometric prompt, then sign
            showBiometricAndContinue(callbackName, "Biometric Quick-Login",
                    new BiometricCallback() {
                @Override public void onSuccess() {
                    try {
                        PrivateKey storedKey;
                        // The marker value is the string "AndroidKeyStore", which createPasskey
                        // stores under each alias it generates in the keystore.
                        if (ANDROID_KEYSTORE.equals(storedKeyEntry)) {
                            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
                            // The keystore must be loaded before getKey; null means no load
                            // parameters.
                            ks.load(null);
                            // Keystore keys need no password, hence the null second argument.
                            storedKey = (PrivateKey) ks.getKey(credentialKeyId, null);
                        } else {
                            // A passkey registered before keys moved to the keystore: PKCS#8.
                            byte[] keyBytes = Base64.decode(
                                storedKeyEntry, Base64.NO_WRAP);
                            // Rebuilds the private key from its stored PKCS#8 bytes with the
                            // platform's EC KeyFactory.
                            storedKey = KeyFactory
                                    .getInstance("EC")
                                    .generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
                        }

                        // Origin is derived from rpId alone, so it matches the origin at
                        // registration for the same rpId.
                        String origin = "https://" + rpId;

                        // Build clientDataJSON for assertion
                        JSONObject clientData = new JSONObject();
                        clientData.put("type",        "webauthn.get");
                        clientData.put("challenge",   challengeB64u);
                        clientData.put("origin",      origin);
                        clientData.put("crossOrigin", false);
                        byte[] clientDataBytes = clientData.toString().getBytes(StandardCharsets.UTF_8);

                        // Build authenticatorData (for assertion: rpIdHash + flags + signCount)
                        byte[] rpIdHash   = sha256(rpId.getBytes(StandardCharsets.UTF_8));
                        // Bits 0 and 2 (0x01 | 0x04); the attested-data bit is clear because
                        // assertions carry no credential data.
                        byte[] flags      = new byte[]{0x05}; // UP=1, UV=1
                        // The count grows with each sign-in, from the registration's 1. Its key
                        // lies outside the credential prefix that findCredentialForRpId scans.
                        String countKey   = "sign_count:" + credentialKeyId;
                        // The first sign-in reads the default 1 and sends 2; the next sends 3, and
                        // so on.
                        int count         = prefs.getInt(countKey, 1) + 1;
                        // The counter is persisted before signing, so a later failure in this
                        // block still uses up that value.
                        prefs.edit().putInt(countKey, count).apply();
                        byte[] signCount  = intToBytes(count);
                        // Assertion authData is 32 + 1 + 4 = 37 bytes, with no credential data
                        // appended.
                        byte[] authData   = concat(rpIdHash, flags, signCount);

                        // Sign: signature over SHA-256(authData || SHA-256(clientDataJSON))
                        byte[] clientDataHash   = sha256(clientDataBytes);
                        // The 37 + 32 = 69-byte concatenation is passed whole; SHA256withECDSA
                        // applies the outer SHA-256 itself.
                        byte[] signedData       = concat(authData, clientDataHash);

                        Signature signer = Signature.getInstance("SHA256withECDSA");
                        signer.initSign(storedKey);
                        signer.update(signedData);
                        // Java's ECDSA signature is DER-encoded (an ASN.1 sequence of r and s),
                        // the form WebAuthn expects for ES256.
                        byte[] signature = signer.sign();

                        // ── Deliver success ──────────────────────────────────────────
                        JSONObject credential = new JSONObject();
                        // The id comes from the alias, so it matches the id given at registration.
                        credential.put("id",    credIdB64u);
                        credential.put("rawId", credIdB64u);
                        credential.put("type",  "public-key");

                        JSONObject response = new JSONObject();
                        response.put("clientDataJSON",    base64UrlEncode(clientDataBytes));
                        // Returned so the relying party can rebuild the signed bytes as
                        // authenticatorData followed by the hash of clientDataJSON.
                        response.put("authenticatorData", base64UrlEncode(authData));
                        response.put("signature",         base64UrlEncode(signature));

                        credential.put("response", response);

                        Log.i(TAG, "getPasskey: SUCCESS — credId=" + credIdB64u
                                + " rpId=" + rpId);
                        deliverSuccess(callbackName, credential);

                    } catch (Exception e) {
                        // Keystore load, key decoding and signing failures all end here as
                        // GET_FAILED.
                        Log.e(TAG, "getPasskey: crypto/sign failed", e);
                        deliverError(callbackName, "GET_FAILED",
                            "Software passkey authentication failed: " + safeMsg(e),
                            "UnknownError");
                    }
                }

                @Override public void onError(String code, String message) {
                    String mappedName = isCancelCode(code) ? "NotAllowedError" : "UnknownError";
                    deliverError(callbackName, code, message, mappedName);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "getPasskey: parse/options failed", e);
            deliverError(callbackName, "INVALID_REQUEST",
                "Could not parse passkey options: " + safeMsg(e), "UnknownError");
        }
    }

    // =========================================================================
    // Biometric prompt helper
    // =========================================================================

    private void showBiometricAndContinue(String callbackName, String title,
                                          BiometricCallback callback) {
        // BIOMETRIC_WEAK = class-2 biometric (face unlock, some fingerprint sensors);
        // it also admits class-3 (BIOMETRIC_STRONG) biometrics.
        int allowedAuthenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK;

        // Pre-flight check: verify the device supports the requested authenticators.
        // Surface a clear error instead of letting BiometricPrompt silently fail.
        try {
            // The pre-flight errors below call callback.onError on the caller's thread, while
            // prompt results arrive on EXECUTOR.
            BiometricManager bm = BiometricManager.from(activity);
            int status = bm.canAuthenticate(allowedAuthenticators);
            // Any status other than success stops here with BIOMETRIC_NOT_AVAILABLE and a message
            // from biometricStatusMessage, so no prompt is shown.
            if (status != BiometricManager.BIOMETRIC_SUCCESS) {
                String reason = biometricStatusMessage(status);
                Log.w(TAG, "showBiometricAndContinue: biometrics not available — " + reason);
                callback.onError("BIOMETRIC_NOT_AVAILABLE", reason);
                return;
            }
        } catch (Exception e) {
            // An exception from BiometricManager is reported as INTERNAL_ERROR instead of reaching
            // the caller's catch.
            callback.onError("INTERNAL_ERROR", safeMsg(e));
            return;
        }

        // Built outside both try blocks, so an exception from build() reaches the calling method's
        // outer catch and is reported as INVALID_REQUEST. The Cancel text is needed because device
        // credentials are not among the allowed authenticators; confirmation is off, so face
        // unlock finishes without an extra tap.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle("Verify your identity to continue")
            .setNegativeButtonText("Cancel")
            .setAllowedAuthenticators(allowedAuthenticators)
            .setConfirmationRequired(false)
            .build();

        // BiometricPrompt must be created and started on the main thread; runOnUiThread runs at
        // once when already there and otherwise posts.
        activity.runOnUiThread(() -> {
            try {
                // Passing the shared single-thread EXECUTOR means all callbacks, and so all key
                // work in onSuccess, run there; overlapping requests queue behind one another.
                BiometricPrompt bp = new BiometricPrompt(activity, EXECUTOR,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errCode, CharSequence errMsg) {
                            Log.w(TAG, "onAuthenticationError: code=" + errCode);
                            // Both ERROR_USER_CANCELED and ERROR_NEGATIVE_BUTTON become
                            // USER_CANCELED, so tapping Cancel is treated as a user cancel.
                            String code = biometricErrorCodeToString(errCode);
                            // Falls back to a message that carries the numeric code when the
                            // library supplies none.
                            String msg = errMsg != null ? errMsg.toString()
                                : "Authentication error (code " + errCode + ")";
                            callback.onError(code, msg);
                        }

                        @Override
                        public void onAuthenticationSucceeded(
                                BiometricPrompt.AuthenticationResult result) {
                            Log.d(TAG, "onAuthenticationSucceeded");
                            // onSuccess is called only from here, so the credential work starts
                            // only after a successful biometric match.
                            callback.onSuccess();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // A rejected attempt leaves the prompt open for another try; nothing
                            // reaches the page until success or an error.
                            Log.d(TAG, "onAuthenticationFailed (retry)");
                        }
                    });
                bp.authenticate(promptInfo);
            } catch (Exception e) {
                Log.e(TAG, "showBiometricAndContinue: authenticate() threw", e);
                callback.onError("INTERNAL_ERROR", safeMsg(e));
            }
        });
    }

    // =========================================================================
    // Credential lookup
    // =========================================================================

    /**
     * Finds the first stored credential for the given rpId that allowCredentials lists (any, when
     * it lists none); returns the key alias.
     */
    private String findCredentialForRpId(String rpId, JSONArray allowCredentials) {
        // The trailing colon makes the match exact on rpId: "passkey_example.com:" does not match
        // aliases of "example.com.au".
        String prefix   = KEY_PREFIX + rpId + ":";
        List<String> allowed = new ArrayList<>();
        for (int i = 0; allowCredentials != null && i < allowCredentials.length(); i++) {
            // Each allowed id is turned into a full alias so it can be compared with keys
            // directly. A non-object entry makes optJSONObject return null, and the exception
            // reaches getPasskey's outer catch as INVALID_REQUEST.
            allowed.add(prefix + allowCredentials.optJSONObject(i).optString("id"));
        }
        // Check the index first
        String index    = prefs.getString(KEY_INDEX, "");
        if (!index.isEmpty()) {
            for (String key : index.split(",")) {
                // With an empty allow list any alias under this rpId qualifies, and a non-null
                // stored value is required so index entries whose preference is gone are skipped.
                if (key.startsWith(prefix) && (allowed.isEmpty() || allowed.contains(key))
                        && prefs.getString(key, null) != null) {
                    return key;
                }
            }
        }
        // Fallback: scan all prefs keys
        for (String key : prefs.getAll().keySet()) {
            // Reached when the index is empty or has no match; prefs.getAll() has no defined
            // order, so with several matches the one returned is unspecified.
            if (key.startsWith(prefix) && (allowed.isEmpty() || allowed.contains(key))
                    && prefs.getString(key, null) != null) {
                return key;
            }
        }
        // getPasskey turns this into NO_CREDENTIAL.
        return null;
    }

    // =========================================================================
    // CBOR / COSE encoding helpers
    // =========================================================================

    /**
     * WebAuthn attestation object with fmt="none":
     * { "fmt": "none", "attStmt": {}, "authData": <authData bytes> }
     */
    private byte[] cborEncodeAttestation(byte[] authData) {
        // Minimal CBOR encoder for: { "fmt": "none", "attStmt": {}, "authData": bytes }
        CborEncoder enc = new CborEncoder();
        // Encodes as 0xA3, then "fmt" (0x63), "none" (0x64), "attStmt" (0x67), an empty map 0xA0,
        // "authData" (0x68), and a 148-byte byte string with header 0x58 0x94.
        enc.writeMapHeader(3);
        enc.writeTextString("fmt");
        enc.writeTextString("none");
        enc.writeTextString("attStmt");
        enc.writeMapHeader(0); // empty map
        enc.writeTextString("authData");
        enc.writeByteString(authData);
        return enc.toByteArray();
    }

    /** COSE-encoded P-256 public key (ES256, alg -7) */
    private byte[] buildCoseKey(PublicKey pub) throws Exception {
        // Extract X and Y from the EC public key bytes (uncompressed format: 04 || X || Y)
        byte[] encoded = pub.getEncoded();
        // EC public key in SubjectPublicKeyInfo DER format ends with the raw point
        // The last 64 bytes are X (32) and Y (32) for P-256
        byte[] xy = new byte[64];
        // A P-256 SubjectPublicKeyInfo is 91 bytes ending in 0x04 || X || Y, so copying from
        // offset 91 − 64 = 27 skips the 0x04 prefix and takes X and Y.
        System.arraycopy(encoded, encoded.length - 64, xy, 0, 64);
        byte[] x = new byte[32], y = new byte[32];
        System.arraycopy(xy, 0, x, 0, 32);
        System.arraycopy(xy, 32, y, 0, 32);

        // COSE_Key: { 1: 2, 3: -7, -1: 1, -2: x, -3: y }
        CborEncoder enc = new CborEncoder();
        // The encoded keys 0x01, 0x03, 0x20, 0x21, 0x22 are written in ascending order; the whole
        // map comes to 1 + 2 + 2 + 2 + 35 + 35 = 77 bytes.
        enc.writeMapHeader(5);
        enc.writeInt(1);    enc.writeInt(2);    // kty: EC2
        enc.writeInt(3);    enc.writeInt(-7);   // alg: ES256
        enc.writeInt(-1);   enc.writeInt(1);    // crv: P-256
        enc.writeInt(-2);   enc.writeByteString(x); // x
        enc.writeInt(-3);   enc.writeByteString(y); // y
        return enc.toByteArray();
    }

    // =========================================================================
    // Utility helpers
    // =========================================================================

    private byte[] sha256(byte[] input) throws Exception {
        // Creates a fresh MessageDigest on each call and returns 32 bytes.
        return MessageDigest.getInstance("SHA-256").digest(input);
    }

    /**
     * Big-endian: 2 becomes 00 00 00 02, the sign-count byte order WebAuthn uses.
     */
    private byte[] intToBytes(int v) {
        return new byte[]{
            (byte)((v >>> 24) & 0xFF),
            (byte)((v >>> 16) & 0xFF),
            (byte)((v >>> 8)  & 0xFF),
            (byte)(v & 0xFF)
        };
    }

    /**
     * Big-endian two bytes: 16 becomes 0x00 0x10.
     */
    private byte[] shortToBytes(short v) {
        return new byte[]{ (byte)((v >> 8) & 0xFF), (byte)(v & 0xFF) };
    }

    /**
     * Lengths are summed first so the buffer is filled exactly, and array() returns that backing
     * array with no slack bytes.
     */
    private byte[] concat(byte[]... arrays) {
        int total = 0;
        for (byte[] a : arrays) total += a.length;
        ByteBuffer buf = ByteBuffer.allocate(total);
        for (byte[] a : arrays) buf.put(a);
        return buf.array();
    }

    /**
     * Uses '-' and '_' in place of '+' and '/', with no '=' padding and no line breaks, so 16
     * bytes give 22 characters.
     */
    private String base64UrlEncode(byte[] bytes) {
        return Base64.encodeToString(bytes,
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * BIOMETRIC_NOT_AVAILABLE and INTERNAL_ERROR are not cancel codes, so they map to
     * UnknownError.
     */
    private boolean isCancelCode(String code) {
        return "USER_CANCELED".equals(code) || "CANCELED".equals(code);
    }

    /** Maps BiometricPrompt errCode integers to stable string codes. */
    private String biometricErrorCodeToString(int errCode) {
        // Unlisted codes keep their number, so errCode 99 becomes "BIOMETRIC_ERROR_99".
        switch (errCode) {
            case BiometricPrompt.ERROR_USER_CANCELED:        return "USER_CANCELED";
            case BiometricPrompt.ERROR_CANCELED:             return "CANCELED";
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:      return "USER_CANCELED";
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:       return "HW_NOT_PRESENT";
            case BiometricPrompt.ERROR_NO_BIOMETRICS:        return "NO_BIOMETRICS_ENROLLED";
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL: return "NO_DEVICE_CREDENTIAL";
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:       return "HW_UNAVAILABLE";
            case BiometricPrompt.ERROR_LOCKOUT:              return "LOCKED_OUT";
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:    return "LOCKED_OUT_PERMANENT";
            default:                                         return "BIOMETRIC_ERROR_" + errCode;
        }
    }

    /** Human-readable message when canAuthenticate() is not SUCCESS. */
    private String biometricStatusMessage(int status) {
        // Unlisted statuses keep their number in the message.
        switch (status) {
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return "Biometric hardware is currently unavailable.";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return "No biometrics or device credentials (PIN/pattern) are enrolled. Please set up a screen lock or fingerprint in your device settings first.";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                return "No biometric hardware (fingerprint/face sensor) found on this device.";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                return "A security update is required before biometrics can be used.";
            default:
                return "Biometrics are not available (status: " + status + ").";
        }
    }

    // =========================================================================
    // WebView callback delivery
    // =========================================================================

    private void deliverSuccess(String callbackName, JSONObject credential) {
        JSONObject result = new JSONObject();
        try {
            // A failed put is swallowed, so deliver still runs with whatever the result object
            // holds.
            result.put("success",    true);
            result.put("credential", credential);
        } catch (Exception ignored) {}
        deliver(callbackName, result);
    }

    private void deliverError(String callbackName, String errorCode,
                               String errorMessage, String name) {
        JSONObject result = new JSONObject();
        try {
            result.put("success",      false);
            result.put("errorCode",    errorCode);
            result.put("errorMessage", errorMessage);
            // The same text goes under both errorMessage and message, so page code reading either
            // field gets it.
            result.put("message",      errorMessage);
            // name is omitted from the result only when the caller passes null.
            if (name != null) result.put("name", name);
        } catch (Exception ignored) {}
        deliver(callbackName, result);
    }

    private void deliver(String callbackName, JSONObject result) {
        if (webView == null) {
            Log.e(TAG, "WebView is null; cannot deliver to " + callbackName);
            return;
        }
        // JSONObject.quote turns the callback name into a JavaScript string literal, so "onPk"
        // gives window["onPk"]({...}); the result's JSON text serves as an object literal.
        String js = "window[" + JSONObject.quote(callbackName) + "](" + result.toString() + ");";
        // evaluateJavascript must run on the WebView's thread, while results come from EXECUTOR or
        // the caller, so the call is posted.
        webView.post(() -> {
            try {
                webView.evaluateJavascript(js, null);
            } catch (Exception e) {
                Log.e(TAG, "evaluateJavascript failed for " + callbackName, e);
            }
        });
    }

    /**
     * Falls back to the exception's simple class name when there is no message, so error text is
     * never null.
     */
    private static String safeMsg(Throwable t) {
        String m = t.getMessage();
        return m != null ? m : t.getClass().getSimpleName();
    }

    // =========================================================================
    // Inner interface for biometric callback
    // =========================================================================

    private interface BiometricCallback {
        /**
         * Run once the user passes the biometric check; showBiometricAndContinue invokes it only
         * from onAuthenticationSucceeded.
         */
        void onSuccess();
        /**
         * code is a string from biometricErrorCodeToString, or BIOMETRIC_NOT_AVAILABLE or
         * INTERNAL_ERROR from the pre-flight checks.
         */
        void onError(String code, String message);
    }

    // =========================================================================
    // Minimal CBOR encoder (no external library required)
    // =========================================================================

    private static class CborEncoder {
        /**
         * Bytes accumulate in call order with no structure checks, so after each map header the
         * caller must write exactly the number of pairs it declared.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void writeTypeAndLength(int majorType, long length) {
            // The major type fills the top three bits: map type 5 with 5 entries gives 0xA5.
            int mt = majorType << 5;
            // Lengths up to 23 fit in the initial byte; 24 to 255 take one extra byte (148 gives
            // 0x58 0x94); 25 marks a two-byte length (300 gives 0x59 0x01 0x2C).
            if (length <= 23) {
                out.write(mt | (int) length);
            } else if (length <= 0xFF) {
                out.write(mt | 24);
                out.write((int) length & 0xFF);
            } else if (length <= 0xFFFF) {
                out.write(mt | 25);
                out.write(((int) length >> 8) & 0xFF);
                out.write((int) length & 0xFF);
            } else {
                // Additional value 26 marks a four-byte big-endian length.
                out.write(mt | 26);
                out.write(((int) (length >>> 24)) & 0xFF);
                out.write(((int) (length >>> 16)) & 0xFF);
                out.write(((int) (length >>> 8))  & 0xFF);
                out.write((int) length & 0xFF);
            }
        }

        void writeMapHeader(int count)   { writeTypeAndLength(5, count); }
        void writeArrayHeader(int count) { writeTypeAndLength(4, count); }
        /**
         * CBOR stores a negative n as −1 − n under major type 1, so −7 becomes 6 and encodes as
         * 0x26, and −1 encodes as 0x20.
         */
        void writeInt(long v)            { if (v >= 0) writeTypeAndLength(0, v); else writeTypeAndLength(1, -1 - v); }
        /**
         * The length counts UTF-8 bytes, not characters.
         */
        void writeTextString(String s)   { byte[] b = s.getBytes(StandardCharsets.UTF_8); writeTypeAndLength(3, b.length); out.write(b, 0, b.length); }
        void writeByteString(byte[] b)   { writeTypeAndLength(2, b.length); out.write(b, 0, b.length); }
        void writeNull()                 { out.write(0xF6); }

        /**
         * Returns a copy of everything written so far.
         */
        byte[] toByteArray() { return out.toByteArray(); }
    }
}
