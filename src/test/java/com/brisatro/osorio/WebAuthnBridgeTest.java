/*
 * Exercises WebAuthnBridge's passkey calls on two paths. With the Credential Manager shadow
 * present, create and get go to HostCredentialManager, and their results come back through the
 * named window callbacks. With the SDK level lowered to 33, the bridge falls back to its software
 * passkey, which for a valid request waits for a biometric prompt. The fallback results are
 * checked byte by byte: the attestation's CBOR, the rp id hash, the flags, the COSE public key,
 * signatures over authenticatorData and the clientDataJSON hash, and a rising sign count.
 */
package com.brisatro.osorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.Base64;

import com.brisatro.osorio.host.HostBiometricPrompt;
import com.brisatro.osorio.host.HostCredentialManager;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebAuthnBridgeTest {

    /**
     * Registration options with rp id portal.example, the same value Config derives, and one
     * algorithm, -7, the COSE code for ES256.
     */
    private static final String CREATE = "{\"rp\":{\"id\":\"portal.example\",\"name\":\"Portal\"},"
            + "\"user\":{\"id\":\"dXNlcg\",\"name\":\"resident\"},\"challenge\":\"Y2hhbGxlbmdl\","
            + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}";
    /**
     * Sign-in options with rp id and challenge only; the single closing brace lets the fallback
     * test splice in allowCredentials.
     */
    private static final String GET = "{\"rpId\":\"portal.example\",\"challenge\":\"c2lnbi1pbg\"}";

    private Page page;
    private WebAuthnBridge bridge;

    @Before
    public void startApp() {
        page = new Page();
        bridge = page.bridge("WebAuthnBridge");
        page.enrolledSensor();
    }

    @Test
    public void setOriginKeepsOnlyHttpsOrigins() {
        assertEquals(Config.WEBAUTHN_ORIGIN, bridge.getOrigin());
        bridge.setOrigin("http://portal.example");
        bridge.setOrigin("https://portal.example/login");
        // An http origin and an https URL with a path are both refused, leaving the configured
        // origin unchanged.
        assertEquals(Config.WEBAUTHN_ORIGIN, bridge.getOrigin());
        bridge.setOrigin("https://auth.portal.example:8443");
        // A host with a port is still a bare https origin, so it is kept.
        assertEquals("https://auth.portal.example:8443", bridge.getOrigin());
    }

    @Test
    public void isAvailableReportsTheCredentialManager() throws Exception {
        JSONObject available = new JSONObject(bridge.isAvailable());
        assertTrue(available.getBoolean("available"));
        assertEquals(35, available.getInt("apiLevel"));
        assertEquals("androidx.credentials", available.getString("provider"));
        assertEquals(Config.WEBAUTHN_ORIGIN, available.getString("origin"));
        // originConfigured is true because MainActivity passed Config.WEBAUTHN_ORIGIN at start.
        assertTrue(available.getBoolean("originConfigured"));
    }

    @Test
    public void createPasskeyRegistersThroughTheCredentialManager() throws Exception {
        bridge.createPasskey(CREATE, "onCreated");
        JSONObject credential = success(page.callback("onCreated"));
        assertEquals(Config.WEBAUTHN_ORIGIN, credential.getString("origin"));
        // The bridge's credential carries origin and attestationObject at its top level, beside
        // the response the provider built; id and rawId are the same base64url text.
        assertEquals(credential.getString("id"), credential.getString("rawId"));
        assertEquals("public-key", credential.getString("type"));
        assertTrue(credential.has("response"));
        assertTrue(credential.has("attestationObject"));
        JSONObject clientData = clientData(credential);
        assertEquals("webauthn.create", clientData.getString("type"));
        // The challenge from the options comes back unchanged in clientDataJSON.
        assertEquals("Y2hhbGxlbmdl", clientData.getString("challenge"));

        // The three-argument form takes an origin for the call, which the credential then reports.
        bridge.createPasskey(CREATE, "https://auth.portal.example", "onCreatedThere");
        assertEquals("https://auth.portal.example",
                success(page.callback("onCreatedThere")).getString("origin"));
    }

    @Test
    public void getPasskeySignsInThroughTheCredentialManager() throws Exception {
        bridge.createPasskey(CREATE, "onRegistered");
        // The shadow keeps one passkey per rp id, so the sign-in below finds the key just
        // registered and returns its id.
        String id = success(page.callback("onRegistered")).getString("id");

        bridge.getPasskey(GET, "onSignedIn");
        JSONObject assertion = success(page.callback("onSignedIn"));
        assertEquals(id, assertion.getString("id"));
        assertTrue(assertion.has("authenticatorData"));
        assertTrue(assertion.has("signature"));
        assertEquals("webauthn.get", clientData(assertion).getString("type"));

        bridge.getPasskey(GET, "https://auth.portal.example", "onSignedInThere");
        assertEquals("https://auth.portal.example",
                success(page.callback("onSignedInThere")).getString("origin"));
    }

    @Test
    public void credentialManagerRequestsReportCancelAndBadInput() throws Exception {
        // cancelNext affects one request only, so it is set again before the get.
        HostCredentialManager.cancelNext();
        bridge.createPasskey(CREATE, "onCreateCanceled");
        assertEquals("USER_CANCELED", page.callback("onCreateCanceled").getString("errorCode"));
        HostCredentialManager.cancelNext();
        bridge.getPasskey(GET, "onGetCanceled");
        assertEquals("USER_CANCELED", page.callback("onGetCanceled").getString("errorCode"));

        // Blank and empty JSON are refused as INVALID_REQUEST, and http origins as INVALID_ORIGIN,
        // for both create and get.
        bridge.createPasskey(" ", "onCreateEmpty");
        assertEquals("INVALID_REQUEST", page.callback("onCreateEmpty").getString("errorCode"));
        bridge.getPasskey("", "onGetEmpty");
        assertEquals("INVALID_REQUEST", page.callback("onGetEmpty").getString("errorCode"));
        bridge.createPasskey(CREATE, "http://portal.example", "onCreateHttp");
        assertEquals("INVALID_ORIGIN", page.callback("onCreateHttp").getString("errorCode"));
        bridge.getPasskey(GET, "http://portal.example", "onGetHttp");
        assertEquals("INVALID_ORIGIN", page.callback("onGetHttp").getString("errorCode"));
    }

    @Test
    public void softwareFallbackRegistersAndSignsWithTheSameKey() throws Exception {
        fallback(() -> bridge.createPasskey(CREATE, "onFallbackCreated"), "onFallbackCreated");
        JSONObject created = fallback(() -> bridge.createPasskey(CREATE, "onFallbackCreatedAgain"),
                "onFallbackCreatedAgain");
        // The second registration's id is the one checked and signed with from here on.
        String id = created.getString("id");
        byte[] attestation = base64Url(created.getJSONObject("response").getString("attestationObject"));
        byte[] authData = authData(attestation);
        // authData starts with the SHA-256 of the rp id, 32 bytes.
        assertArrayEquals(sha256("portal.example".getBytes(StandardCharsets.UTF_8)),
                Arrays.copyOf(authData, 32));
        assertEquals("flags UP, UV and AT", 0x45, authData[32]);
        // The public key read from the attestation verifies both assertions below, so registration
        // and sign-in use one key pair.
        PublicKey key = coseP256Key(authData);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertTrue("the private key is kept in the AndroidKeyStore",
                keyStore.getKey("passkey_portal.example:" + id, null) instanceof PrivateKey);

        // The server allows the second passkey; each sign-in counts up from the registration's 1.
        String allowed = GET.replace("}", ",\"allowCredentials\":[{\"type\":\"public-key\",\"id\":\"" + id + "\"}]}");
        int count = 1;
        for (String callback : new String[] {"onFallbackSignedIn", "onFallbackSignedInAgain"}) {
            JSONObject assertion = fallback(() -> bridge.getPasskey(allowed, callback), callback);
            assertEquals(id, assertion.getString("id"));
            JSONObject response = assertion.getJSONObject("response");
            byte[] signedData = base64Url(response.getString("authenticatorData"));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(signedData);
            // WebAuthn signs authenticatorData followed by the SHA-256 of clientDataJSON, so the
            // verifier is fed the same two parts in that order.
            verifier.update(sha256(base64Url(response.getString("clientDataJSON"))));
            assertTrue(verifier.verify(base64Url(response.getString("signature"))));
            // The sign count is the big-endian int at bytes 33 to 36, after the 32-byte rp id hash
            // and one flag byte.
            int signCount = ByteBuffer.wrap(signedData, 33, 4).getInt();
            // Example: after registration at 1, the first sign-in must give at least 2, and the
            // second more than that.
            assertTrue("sign count " + signCount + " after " + count, signCount > count);
            count = signCount;
        }
    }

    /** A call with no provider, answered by the software passkey after the biometric prompt. */
    private JSONObject fallback(Runnable call, String callback) throws Exception {
        // Steps run in order: the call starts under the lowered SDK level, the prompt must then
        // appear before succeed() can answer it, and only after that is the callback read.
        withoutProvider(call);
        page.awaitPrompt();
        HostBiometricPrompt.succeed();
        return success(page.callback(callback));
    }

    @Test
    public void softwareFallbackRefusesUnknownRpAndIncompleteOptions() throws Exception {
        withoutProvider(() -> bridge.getPasskey(GET, "onNoPasskey"));
        // A fresh test has no software passkey, so a get is refused as NO_CREDENTIAL without the
        // test answering any prompt.
        assertEquals("NO_CREDENTIAL", page.callback("onNoPasskey").getString("errorCode"));
        withoutProvider(() -> bridge.createPasskey(CREATE.replace("\"id\":\"portal.example\",", ""), "onNoRp"));
        // Options without rp.id, or without a challenge, are INVALID_REQUEST.
        assertEquals("INVALID_REQUEST", page.callback("onNoRp").getString("errorCode"));
        withoutProvider(() -> bridge.getPasskey("{\"rpId\":\"portal.example\"}", "onNoChallenge"));
        assertEquals("INVALID_REQUEST", page.callback("onNoChallenge").getString("errorCode"));
    }

    /** Below Android 14 with no provider installed, androidx raises a provider-configuration error. */
    private static void withoutProvider(Runnable call) {
        int sdk = Build.VERSION.SDK_INT;
        // The field is changed for the call only; finally restores it even when the call throws,
        // so later calls and tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            call.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static JSONObject success(JSONObject result) throws Exception {
        assertTrue(result.toString(), result.getBoolean("success"));
        // On failure the whole result is the message; on success only the credential object is
        // returned.
        return result.getJSONObject("credential");
    }

    private static JSONObject clientData(JSONObject credential) throws Exception {
        return new JSONObject(new String(base64Url(credential.getString("clientDataJSON")),
                StandardCharsets.UTF_8));
    }

    /** The authData byte string of a CBOR {"fmt": "none", "attStmt": {}, "authData": ...}. */
    private static byte[] authData(byte[] attestation) {
        byte[] prefix = {(byte) 0xA3, 0x63, 'f', 'm', 't', 0x64, 'n', 'o', 'n', 'e',
                0x67, 'a', 't', 't', 'S', 't', 'm', 't', (byte) 0xA0,
                0x68, 'a', 'u', 't', 'h', 'D', 'a', 't', 'a', 0x58};
        assertArrayEquals(prefix, Arrays.copyOf(attestation, prefix.length));
        // The byte after the prefix is read unsigned as a one-byte length, so authData must be
        // under 256 bytes; the next check allows no trailing bytes.
        int length = attestation[prefix.length] & 0xFF;
        assertEquals(attestation.length, prefix.length + 1 + length);
        return Arrays.copyOfRange(attestation, prefix.length + 1, attestation.length);
    }

    /** The COSE key after rpIdHash, flags, count, AAGUID and a 16-byte credential id. */
    private static PublicKey coseP256Key(byte[] authData) throws Exception {
        // Offsets: 32 + 1 + 4 + 16 + 2 + 16 = 71, where the 2 is the credential id length field
        // between the AAGUID and the id.
        int cose = 32 + 1 + 4 + 16 + 2 + 16;
        byte[] header = {(byte) 0xA5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21, 0x58, 0x20};
        assertArrayEquals(header, Arrays.copyOfRange(authData, cose, cose + header.length));
        int x = cose + header.length;
        // x starts at 81, after the 10 header bytes; y starts 32 + 3 bytes later, at 116, past x
        // and three more header bytes.
        int y = x + 32 + 3;
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(authData, x, x + 32)),
                new BigInteger(1, Arrays.copyOfRange(authData, y, y + 32)));
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] base64Url(String text) {
        return Base64.decode(text, Base64.URL_SAFE);
    }
}
