/*
 * Thin wrappers for broadcasts that share the sender's identity with receivers and carry a
 * BroadcastOptions bundle.
 */
package app.bridge;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class BroadcastHelper {
    public static BroadcastOptions withShareIdentity(BroadcastOptions options) {
        return options.setShareIdentityEnabled(true);
    }

    public static void sendBroadcastWithOptions(Context context, Intent intent, Bundle options) {
        // A null receiver permission means receivers need no permission.
        context.sendBroadcast(intent, null, options);
    }
}
