/*
 * Keeps one waiting request id per kind, so a second request of the same kind replaces the first;
 * remove is synchronized on this object, the same lock callers take.
 */
package callbacks;

import java.util.HashMap;

/**
 * Request ids that wait for a system answer, by kind (for example "notification-permission").
 * Callers lock this object around reads and writes of requests.
 */
public final class PendingCallbacks {
    public final HashMap<String, String> requests = new HashMap<>();

    public synchronized String remove(String kind) {
        return requests.remove(kind);
    }
}
