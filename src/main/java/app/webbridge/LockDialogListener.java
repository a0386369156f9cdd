package app.webbridge;

import android.content.DialogInterface;

import app.applock.AppLockManager;

import com.app.desawarbazar.SettingsActivity;

// Confirm button of the app lock dialog: stores the new lock state and shows it on the switch.
public final class LockDialogListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final boolean enable;
    public final int kind;

    public LockDialogListener(SettingsActivity activity, boolean enable, int kind) {
        this.activity = activity;
        this.enable = enable;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.prefs.edit().putBoolean(AppLockManager.PREF_KEY, enable).apply();
        activity.lockSwitch.setChecked(enable);
    }
}
