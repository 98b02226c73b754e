/*
 * Passes a chosen audio device to AudioManager as the route for communication audio.
 */
package app.bridge;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public abstract class AudioDeviceHelper {
    public static void setCommunicationDevice(AudioManager audioManager, AudioDeviceInfo device) {
        audioManager.setCommunicationDevice(device);
    }
}
