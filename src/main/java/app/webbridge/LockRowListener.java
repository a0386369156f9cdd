package app.webbridge;

import android.view.View;

import com.app.desawarbazar.SettingsActivity;

// The app lock row: asks to toggle the lock when the device can authenticate.
public final class LockRowListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final boolean canUseLock;

    public LockRowListener(SettingsActivity activity, boolean canUseLock) {
        this.activity = activity;
        this.canUseLock = canUseLock;
    }

    @Override
    public final void onClick(View v) {
        if (canUseLock) activity.toggleAppLock();
    }
}
