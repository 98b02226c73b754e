/*
 * Static wrappers that set the activity to show above the lock screen and to turn the screen on.
 */
package app.bridge;

import com.lorsanex.app.MainActivity;

public abstract class LockScreenHelper
{
    public static void showWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }
    
    public static void turnScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
