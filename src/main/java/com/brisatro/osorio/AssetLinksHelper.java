/*
 * Builds Digital Asset Links material for the running app: SHA-256 fingerprints of its signing
 * certificates, an assetlinks.json statement array for a website, and the asset_statements string
 * that points at that site's file. Fingerprints are read from the package manager by getSignatures
 * and formatted as hex by sha256Fingerprint. generateAssetLinksJson reuses the all-fingerprints
 * path, and logDiagnostics calls the other public methods in turn and logs their results. The
 * application context and package name are fixed at construction and shared by all methods. The
 * public methods log failures and return null, an empty array or "[]" instead of throwing.
 */
package com.brisatro.osorio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLinksHelper {

    public static final String RELATION_GET_LOGIN_CREDS = "delegate_permission/common.get_login_creds";
    public static final String RELATION_HANDLE_ALL_URLS = "delegate_permission/common.handle_all_urls";
    private static final String TAG = "AssetLinksHelper";

    private final Context context;
    private final String packageName;

    public AssetLinksHelper(Context context) {
        // Keeps the application context rather than the caller's context, so the helper does not
        // hold on to whatever object passed it in.
        this.context = context.getApplicationContext();
        this.packageName = this.context.getPackageName();
    }

    public String getSigningCertificateSha256Fingerprint() {
        try {
            Signature[] signatures = getSignatures();
            if (signatures == null || signatures.length == 0) {
                Log.e(TAG, "No signing certificates found for package: " + packageName);
                return null;
            }
            // Only the first signer is hashed; if there are several signers, the others appear
            // only in the all-fingerprints result.
            return sha256Fingerprint(signatures[0].toByteArray());
        } catch (Exception e) {
            Log.e(TAG, "Failed to extract signing certificate fingerprint", e);
            return null;
        }
    }

    public String[] getAllSigningCertificateSha256Fingerprints() {
        try {
            Signature[] signatures = getSignatures();
            if (signatures == null || signatures.length == 0) {
                // Returns an empty array rather than null so callers can loop over it directly;
                // generateAssetLinksJson treats a length of zero as the signal to give up.
                return new String[0];
            }
            String[] fingerprints = new String[signatures.length];
            for (int i = 0; i < signatures.length; i++) {
                fingerprints[i] = sha256Fingerprint(signatures[i].toByteArray());
            }
            return fingerprints;
        } catch (Exception e) {
            Log.e(TAG, "Failed to extract all signing certificate fingerprints", e);
            return new String[0];
        }
    }

    private Signature[] getSignatures() throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();

        // From API 28 (P) onward the signers come from signingInfo, requested with
        // GET_SIGNING_CERTIFICATES. Older releases read the deprecated signatures field instead. A
        // missing value becomes an empty array in both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) {
                return new Signature[0];
            }
            return info.signingInfo.getApkContentsSigners();
        } else {
            @SuppressWarnings("deprecation")
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return info.signatures != null ? info.signatures : new Signature[0];
        }
    }

    private String sha256Fingerprint(byte[] cert) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(cert);
        StringBuilder hex = new StringBuilder();
        // Each byte is masked to 0..255 and written as two uppercase hex digits, with colons
        // between pairs. A 32-byte digest gives 95 characters, and a byte of -1 becomes "FF".
        for (int i = 0; i < hash.length; i++) {
            if (i > 0) {
                hex.append(':');
            }
            hex.append(String.format("%02X", hash[i] & 0xFF));
        }
        return hex.toString();
    }

    public String generateAssetLinksJson(String rpDomain) {
        String[] fingerprints = getAllSigningCertificateSha256Fingerprints();
        if (fingerprints.length == 0) {
            Log.e(TAG, "Cannot generate assetlinks.json: no signing fingerprints available");
            return null;
        }

        try {
            JSONArray relations = new JSONArray();
            // The single statement grants this package both URL handling and shared login
            // credentials for the site.
            relations.put(RELATION_HANDLE_ALL_URLS);
            relations.put(RELATION_GET_LOGIN_CREDS);

            JSONArray certFingerprints = new JSONArray();
            // Every signer's fingerprint is listed, so the site accepts the app when it is signed
            // with any of them.
            for (String fp : fingerprints) {
                certFingerprints.put(fp);
            }

            JSONObject target = new JSONObject();
            target.put("namespace", "android_app");
            target.put("package_name", packageName);
            target.put("sha256_cert_fingerprints", certFingerprints);

            JSONObject statement = new JSONObject();
            statement.put("relation", relations);
            statement.put("target", target);

            JSONArray array = new JSONArray();
            array.put(statement);

            // The JSON is indented by two spaces per level; rpDomain does not appear in the
            // output, only in the error log.
            return array.toString(2);
        } catch (Exception e) {
            Log.e(TAG, "Failed to build assetlinks.json for domain: " + rpDomain, e);
            return null;
        }
    }

    public String getAssetStatementsString(String rpDomain) {
        try {
            JSONObject item = new JSONObject();
            // The domain is inserted exactly as given, so it must be a bare host such as
            // example.com. The result is a one-element array whose object has an include key with
            // that URL.
            item.put("include", "https://" + rpDomain + "/.well-known/assetlinks.json");

            JSONArray array = new JSONArray();
            array.put(item);
            return array.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to build asset_statements string", e);
            // Returns "[]", an empty statement list, if the JSON cannot be built.
            return "[]";
        }
    }

    public void logDiagnostics(String rpDomain) {
        Log.i(TAG, "=== Digital Asset Links Diagnostics ===");
        Log.i(TAG, "Package name: " + packageName);
        Log.i(TAG, "RP domain: " + rpDomain);

        String primary = getSigningCertificateSha256Fingerprint();
        // If no fingerprint could be read, this logs the text "null".
        Log.i(TAG, "Primary signing SHA-256 fingerprint: " + primary);

        String[] allFingerprints = getAllSigningCertificateSha256Fingerprints();
        for (int i = 0; i < allFingerprints.length; i++) {
            Log.i(TAG, "  Signing key[" + i + "] SHA-256: " + allFingerprints[i]);
        }

        String assetLinksJson = generateAssetLinksJson(rpDomain);
        if (assetLinksJson != null) {
            Log.i(TAG, "assetlinks.json to host at https://" + rpDomain
                    + "/.well-known/assetlinks.json:\n" + assetLinksJson);
        } else {
            // A null result here means no signing fingerprints could be read for this package.
            Log.w(TAG, "Could not generate assetlinks.json — run on a real device "
                    + "or signed build to get the signing fingerprint.");
        }

        Log.i(TAG, "Expected manifest asset_statements: " + getAssetStatementsString(rpDomain));
        Log.i(TAG, "=== End Digital Asset Links Diagnostics ===");
    }
}
