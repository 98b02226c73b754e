/*
 * Holds the URL rules the bridge applies: which host counts as the app's own origin, which schemes
 * may leave the app, and which hosts may serve H5 updates. Each parser returns the parsed value or
 * throws SecurityException, so callers can use the result as it is.
 */
package app.bridge;

import app.notification.BridgeConfig;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Set;

public abstract class AppUrls {
    /**
     * Takes the lowercased host of the fixed HTTPS URL. If that URL's scheme or host were
     * unusable, it falls back to the WebView asset host.
     */
    public static final String appHost = "https".equalsIgnoreCase(Uri.parse("https://h5.example").getScheme())
            && Uri.parse("https://h5.example").getHost() != null
            && !Uri.parse("https://h5.example").getHost().isEmpty()
            ? Uri.parse("https://h5.example").getHost().toLowerCase(Locale.ROOT)
            : "appassets.androidplatform.net";
    public static final Set<String> allowedSchemes = Set.of("https", "http", "mailto", "tel", "geo", "market");

    public static boolean isAppUri(Uri url) {
        return url != null
                && "https".equalsIgnoreCase(url.getScheme())
                && appHost.equalsIgnoreCase(url.getHost());
    }

    /**
     * Null and blank input parse to a Uri with no scheme and are rejected. The scheme is
     * lowercased first, so "MAILTO:" passes while "javascript:" or "file:" throws.
     */
    public static Uri parseExternalUri(String value) {
        String input = value == null ? "" : value.trim();
        Uri uri = Uri.parse(input);
        String scheme;
        if (uri == null || uri.getScheme() == null) {
            scheme = null;
        } else {
            scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        }
        boolean allowed = scheme != null && allowedSchemes.contains(scheme);
        if (!allowed) {
            throw new SecurityException("External URL scheme is not allowed");
        }
        return uri;
    }

    /**
     * Null becomes "", which makes new URL throw MalformedURLException. An http URL or an empty
     * host throws SecurityException. The host is lowercased before the lookup, so
     * config.allowedHosts must hold lowercase names.
     */
    public static URL parseUpdateUrl(String value, BridgeConfig config) throws MalformedURLException {
        String input = value == null ? "" : value.trim();
        URL url = new URL(input);
        String host = url.getHost();
        boolean loopback = "localhost".equalsIgnoreCase(host)
                || "127.0.0.1".equals(host)
                || "::1".equals(host);
        boolean https = "https".equalsIgnoreCase(url.getProtocol());
        if (!https || host.isEmpty()) {
            throw new SecurityException("H5 update URL must use HTTPS");
        }
        String allowedHost = host.toLowerCase(Locale.ROOT);
        boolean allowed = config.allowedHosts.contains(allowedHost);
        if (!allowed) {
            throw new SecurityException("H5 update host is not allowed: " + host);
        }
        return url;
    }
}
