package app.webbridge;

import com.app.desawarbazar.IncomingCallActivity;

/**
 * Lock-screen and wake calls for the incoming-call screen.
 */
public abstract class LockScreenHelper {
    /** Lets the incoming-call screen appear over the keyguard. */
    public static void showOverLockScreen(IncomingCallActivity activity) {
        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so callers must check the
        // version first.
        activity.setShowWhenLocked(true);
    }

    /** Used alongside {@link #showOverLockScreen} so the screen turns on. */
    public static void wakeScreen(IncomingCallActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
