/*
 * Receives audio focus changes and takes no action on any of them.
 */
package app.bridge;

import android.media.AudioManager;

public final class NoopAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int focusChange) {}
}
