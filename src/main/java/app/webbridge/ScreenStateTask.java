package app.webbridge;

import app.applock.AppLockManager;

import com.app.desawarbazar.IncomingCallActivity;
import com.app.desawarbazar.SettingsActivity;

// kind 7: the incoming call expired, close its screen; kind 9: the lock dialog was cancelled, show the
// stored lock state again.
public final class ScreenStateTask implements Runnable {
    public final int kind;
    public final Object target;

    public ScreenStateTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7:
                ((IncomingCallActivity) target).finish();
                break;
            case 9: {
                SettingsActivity activity = (SettingsActivity) target;
                activity.lockSwitch.setChecked(AppLockManager.isLockEnabled(activity));
                break;
            }
            default:
                break;
        }
    }
}
