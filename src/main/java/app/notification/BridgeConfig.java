/*
 * Normalizes two raw setting strings into a trimmed manifest URL and a set of lower-cased host
 * names; fromSettings feeds it system properties, but the constructor accepts any strings
 * directly.
 */
package app.notification;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Hot-update settings: the manifest URL that fetchHotUpdateManifest reads and the hosts that
 * AppUrls.parseUpdateUrl lets through. fromSettings reads them from the system properties
 * lorsanex.update.manifestUrl and lorsanex.update.allowedHosts (comma-separated); an empty
 * manifest URL turns the update check off.
 */
public final class BridgeConfig {
    public final String manifestUrl;
    public final Set<String> allowedHosts = new HashSet<>();

    public BridgeConfig(String manifestUrl, String allowedHosts) {
        // Null becomes empty and the value is trimmed, so a whitespace-only URL also counts as
        // empty.
        this.manifestUrl = manifestUrl == null ? "" : manifestUrl.trim();
        for (String host : (allowedHosts == null ? "" : allowedHosts).split(",")) {
            // Example: " Example.COM, ,cdn.x " yields {"example.com", "cdn.x"}; blank entries are
            // skipped and duplicates collapse in the set.
            if (!host.trim().isEmpty()) this.allowedHosts.add(host.trim().toLowerCase(Locale.ROOT));
        }
    }

    public static BridgeConfig fromSettings() {
        return new BridgeConfig(System.getProperty("lorsanex.update.manifestUrl", ""),
            System.getProperty("lorsanex.update.allowedHosts", ""));
    }
}
