/*
 * Checks how the helper reads the app's signing certificates and turns them into SHA-256
 * fingerprints, Digital Asset Links statements and the manifest's asset_statements string, and
 * that starting the app logs them. The signed case edits the Robolectric package info before
 * starting the app, so the startup diagnostics see both signatures. The unsigned case uses the
 * bare application and expects null or empty results.
 */
package com.brisatro.osorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.brisatro.hugoperez.R;

import java.security.MessageDigest;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class AssetLinksHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signedAppGivesFingerprintsAssetLinksAndStatements() throws Exception {
        byte[] first = "first signing certificate".getBytes();
        byte[] second = "second signing certificate".getBytes();
        PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // Signatures must be installed before the Page below starts MainActivity, since its
        // onCreate logs the diagnostics that are read later in this test.
        info.signingInfo = new SigningInfo();
        ShadowSigningInfo signers = Shadow.extract(info.signingInfo);
        signers.setSignatures(new Signature[] {new Signature(first), new Signature(second)});

        Page page = new Page();
        AssetLinksHelper helper = new AssetLinksHelper(page.activity);
        String firstFingerprint = helper.getSigningCertificateSha256Fingerprint();
        // A SHA-256 digest is 32 bytes, so the fingerprint is 32 uppercase hex pairs joined by 31
        // colons.
        assertTrue(firstFingerprint.matches("([0-9A-F]{2}:){31}[0-9A-F]{2}"));
        assertEquals(fingerprint(first), firstFingerprint);
        // Fingerprints keep the order of the signatures, so index 0 is the same one that the
        // single-value getter returns.
        String[] all = helper.getAllSigningCertificateSha256Fingerprints();
        assertEquals(2, all.length);
        assertEquals(firstFingerprint, all[0]);
        assertEquals(fingerprint(second), all[1]);

        JSONArray statements = new JSONArray(helper.generateAssetLinksJson(Config.WEBAUTHN_RP_ID));
        assertEquals(1, statements.length());
        JSONObject statement = statements.getJSONObject(0);
        assertEquals(AssetLinksHelper.RELATION_HANDLE_ALL_URLS, statement.getJSONArray("relation").get(0));
        assertEquals(AssetLinksHelper.RELATION_GET_LOGIN_CREDS, statement.getJSONArray("relation").get(1));
        JSONObject target = statement.getJSONObject("target");
        assertEquals("android_app", target.getString("namespace"));
        assertEquals("com.brisatro.hugoperez", target.getString("package_name"));
        // Comparing through JSONArray toString checks order and values without depending on the
        // helper's whitespace.
        assertEquals(new JSONArray(all).toString(), target.getJSONArray("sha256_cert_fingerprints").toString());

        // The manifest's asset_statements resource holds what the helper builds.
        String expected = helper.getAssetStatementsString(Config.WEBAUTHN_RP_ID);
        assertEquals(Config.WEBAUTHN_ASSET_LINKS_URL, new JSONArray(expected).getJSONObject(0).getString("include"));
        int resource = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getInt("asset_statements");
        assertEquals(R.string.asset_statements, resource);
        // Both sides are reparsed, so formatting in the string resource does not matter, only the
        // JSON content.
        assertEquals(new JSONArray(expected).toString(), new JSONArray(app.getString(resource)).toString());

        // The start logged the diagnostics.
        String log = ShadowLog.getLogsForTag("AssetLinksHelper").stream()
                .map(item -> item.msg).collect(Collectors.joining("\n"));
        // Index 1 in the log label is the second signature, matching all[1].
        assertTrue(log.contains("Signing key[1] SHA-256: " + all[1]));
        assertTrue(log.contains(helper.generateAssetLinksJson(Config.WEBAUTHN_RP_ID)));
    }

    @Test
    public void unsignedAppGivesNoFingerprintsAndNoAssetLinks() {
        // The bare application has no signingInfo set by this test, so every getter finds no
        // certificate.
        AssetLinksHelper helper = new AssetLinksHelper(app);
        assertNull(helper.getSigningCertificateSha256Fingerprint());
        assertEquals(0, helper.getAllSigningCertificateSha256Fingerprints().length);
        assertNull(helper.generateAssetLinksJson(Config.WEBAUTHN_RP_ID));
    }

    private static String fingerprint(byte[] certificate) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
            // Example: digest bytes 0x0A then 0xFF give 0A:FF; a colon goes before every pair but
            // the first.
            hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
