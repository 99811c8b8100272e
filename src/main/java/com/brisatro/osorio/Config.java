package com.brisatro.osorio;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Configuration class for the Barangay Mobile App
 * Centralized configuration for URLs, settings, and app behavior
 */
public class Config {

    // ============================================================
    // SERVER CONFIGURATION
    // ============================================================
    
    /**
     * Main portal URL - with trailing slash
     */
    public static final String PORTAL_URL = "https://portal.example/";
    
    /**
     * Keyword to identify admin URLs
     */
    public static final String ADMIN_KEYWORD = "admin";

    /**
     * Admin login page path fragment.
     */
    public static final String ADMIN_PATH = "/admin/";

    /**
     * Resident login page path fragment.
     */
    public static final String RESIDENT_PATH = "/pages/";

    /**
     * WebAuthn / Passkeys — resolved from {@link #PORTAL_URL}.
     * RP id is the portal host; origin is scheme, host and port of the portal.
     * Fallback values are used if the portal URL cannot be parsed or has no host.
     */
    public static final String WEBAUTHN_RP_ID;
    public static final String WEBAUTHN_ORIGIN;
    public static final String WEBAUTHN_ASSET_LINKS_URL;

    static {
        // Fallbacks, kept only when PORTAL_URL fails to parse or has no host.
        String rpId = "auth.example";
        String origin = "https://auth.example";
        try {
            URI portal = new URI(PORTAL_URL);
            String host = portal.getHost();
            if (host != null && !host.isEmpty()) {
                rpId = host;
                int port = portal.getPort();
                StringBuilder o = new StringBuilder();
                o.append(portal.getScheme() != null ? portal.getScheme() : "https");
                o.append("://").append(host);
                // getPort() is -1 when no port is written, so a default port is left out. An
                // explicit ":8443" would be kept in the origin.
                if (port > 0) {
                    o.append(":").append(port);
                }
                origin = o.toString();
            }
        } catch (URISyntaxException ignored) {
            // Keep defaults if PORTAL_URL is malformed
        }
        WEBAUTHN_RP_ID = rpId;
        WEBAUTHN_ORIGIN = origin;
        WEBAUTHN_ASSET_LINKS_URL = WEBAUTHN_ORIGIN + "/.well-known/assetlinks.json";
    }

    // ============================================================
    // NETWORK SETTINGS
    // ============================================================
    
    /**
     * Connection timeout in milliseconds
     */
    public static final int CONNECTION_TIMEOUT = 15000;
    
    /**
     * Read timeout in milliseconds
     */
    public static final int READ_TIMEOUT = 30000;
    
    // ============================================================
    // WEBVIEW SETTINGS
    // ============================================================
    
    /**
     * Enable zoom controls
     */
    public static final boolean ENABLE_ZOOM_CONTROLS = false;
    
    /**
     * Default zoom level percentage
     */
    public static final int DEFAULT_ZOOM_LEVEL = 100;
    
    /**
     * Enable JavaScript
     */
    public static final boolean ENABLE_JAVASCRIPT = true;
    
    /**
     * Enable DOM storage
     */
    public static final boolean ENABLE_DOM_STORAGE = true;
    
    // ============================================================
    // UI SETTINGS
    // ============================================================
    
    /**
     * Show progress bar during page load
     */
    public static final boolean SHOW_PROGRESS_BAR = true;
    
    /**
     * Enable pull-to-refresh
     */
    public static final boolean ENABLE_PULL_TO_REFRESH = true;
    
}
