/*
 * Shadows the framework CredentialManager on API 34 and up and answers create and get requests
 * itself, from a static map holding one P-256 key per rp id, where the platform passes requests to
 * installed credential providers and their UI.
 */
package com.brisatro.osorio.host;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host stand-in, not the app's code: the credential provider behind the framework's Credential
 * Manager, a sign-in service that Robolectric's CredentialManager leaves silent. A shadow whose
 * createCredential and getCredential answer on the given executor with a response built from the
 * request: a P-256 key made per registration, kept per rp id, signs the later assertions. A run
 * may have the next request canceled, as a user would.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class HostCredentialManager {

    private static final String REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON";
    private static final String REGISTRATION_JSON = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON";
    private static final String AUTHENTICATION_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON";
    private static final String PUBLIC_KEY_CREDENTIAL = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";

    /** Registered passkeys by rp id. */
    private static final Map<String, Passkey> PASSKEYS = new ConcurrentHashMap<>();
    private static boolean cancelNext;

    private record Passkey(byte[] id, KeyPair keyPair) {}

    /** The user cancels the next request. */
    public static void cancelNext() {
        cancelNext = true;
    }

    /**
     * The Context and CancellationSignal are ignored here, so canceling the signal does not stop a
     * request as it does on the platform.
     */
    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancel, Executor executor,
            OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
        if (takeCancel()) {
            executor.execute(() -> callback.onError(new CreateCredentialException(
                    CreateCredentialException.TYPE_USER_CANCELED, "canceled by the user")));
            return;
        }
        try {
            JSONObject options = new JSONObject(request.getCredentialData().getString(REQUEST_JSON));
            String rpId = options.getJSONObject("rp").getString("id");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair keyPair = generator.generateKeyPair();
            byte[] credentialId = new byte[16];
            new SecureRandom().nextBytes(credentialId);
            PASSKEYS.put(rpId, new Passkey(credentialId, keyPair));

            JSONObject response = new JSONObject()
                    .put("clientDataJSON", base64Url(
                            clientData("webauthn.create", options, request.getOrigin(), rpId)))
                    .put("attestationObject", base64Url(attestationNone(authenticatorData(rpId))))
                    .put("publicKeyAlgorithm", -7)
                    .put("publicKey", base64Url(keyPair.getPublic().getEncoded()));
            Bundle data = new Bundle();
            data.putString(REGISTRATION_JSON, credential(credentialId, response).toString());
            executor.execute(() -> callback.onResult(new CreateCredentialResponse(data)));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new CreateCredentialException(
                    CreateCredentialException.TYPE_UNKNOWN, e.toString())));
        }
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancel, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (takeCancel()) {
            executor.execute(() -> callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_USER_CANCELED, "canceled by the user")));
            return;
        }
        try {
            JSONObject options = new JSONObject(request.getCredentialOptions().get(0)
                    .getCredentialRetrievalData().getString(REQUEST_JSON));
            String rpId = options.getString("rpId");
            // Lookup is by rpId alone and allowCredentials in the options is ignored, unlike a
            // WebAuthn provider, which limits the choice to the listed ids.
            Passkey passkey = PASSKEYS.get(rpId);
            if (passkey == null) {
                executor.execute(() -> callback.onError(new GetCredentialException(
                        GetCredentialException.TYPE_NO_CREDENTIAL, "no passkey for " + rpId)));
                return;
            }
            byte[] clientData = clientData("webauthn.get", options, request.getOrigin(), rpId);
            byte[] authenticatorData = authenticatorData(rpId);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(passkey.keyPair().getPrivate());
            signer.update(authenticatorData);
            signer.update(sha256(clientData));

            JSONObject response = new JSONObject()
                    .put("clientDataJSON", base64Url(clientData))
                    .put("authenticatorData", base64Url(authenticatorData))
                    .put("signature", base64Url(signer.sign()));
            Bundle data = new Bundle();
            data.putString(AUTHENTICATION_JSON, credential(passkey.id(), response).toString());
            Credential credential = new Credential(PUBLIC_KEY_CREDENTIAL, data);
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_UNKNOWN, e.toString())));
        }
    }

    @Resetter
    public static void reset() {
        PASSKEYS.clear();
        cancelNext = false;
    }

    private static synchronized boolean takeCancel() {
        boolean cancel = cancelNext;
        cancelNext = false;
        return cancel;
    }

    private static JSONObject credential(byte[] id, JSONObject response) throws Exception {
        return new JSONObject()
                .put("id", base64Url(id))
                .put("rawId", base64Url(id))
                .put("type", "public-key")
                .put("response", response);
    }

    private static byte[] clientData(String type, JSONObject options, String origin, String rpId)
            throws Exception {
        JSONObject clientData = new JSONObject()
                .put("type", type)
                .put("challenge", options.getString("challenge"))
                .put("origin", origin != null ? origin : "https://" + rpId);
        return clientData.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** rp id hash, flags (user present and verified), sign count 0. */
    private static byte[] authenticatorData(String rpId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(sha256(rpId.getBytes(StandardCharsets.UTF_8)));
        // Flags stay user present and verified with count 0, and registration gets no attested
        // credential data, which a real WebAuthn registration carries in authData.
        out.write(new byte[] {0x05, 0, 0, 0, 0});
        return out.toByteArray();
    }

    /** CBOR {"fmt": "none", "attStmt": {}, "authData": authData}, for authData under 256 bytes. */
    private static byte[] attestationNone(byte[] authData) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xA3);
        out.write(0x63);
        out.write("fmt".getBytes(StandardCharsets.US_ASCII));
        out.write(0x64);
        out.write("none".getBytes(StandardCharsets.US_ASCII));
        out.write(0x67);
        out.write("attStmt".getBytes(StandardCharsets.US_ASCII));
        out.write(0xA0);
        out.write(0x68);
        out.write("authData".getBytes(StandardCharsets.US_ASCII));
        out.write(0x58);
        out.write(authData.length);
        out.write(authData);
        return out.toByteArray();
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String base64Url(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
