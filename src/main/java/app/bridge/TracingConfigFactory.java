/*
 * Creates a new WebView TracingConfig builder for callers to configure.
 */
package app.bridge;

import android.webkit.TracingConfig;

public abstract class TracingConfigFactory {
    public static TracingConfig.Builder createTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }
}
