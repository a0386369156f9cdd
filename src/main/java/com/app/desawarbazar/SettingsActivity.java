/*
 * Settings screen with an app-lock switch, on/off switches for the result, offer and money
 * notification categories, and back, update and share rows. Notification choices are stored in
 * desawarBazarPrefs under notify_<category> and default to on. isNotificationEnabled is the static
 * check the messaging service runs before it shows a message. The app-lock switch is enabled only
 * when a weak biometric or a device credential can authenticate, and toggleAppLock shows a confirm
 * dialog through AppLockManager before the state changes.
 */
package com.app.desawarbazar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import androidx.biometric.BiometricManager;

import app.applock.AppLockManager;

import app.webbridge.ClickActionListener;
import app.webbridge.SettingsClickListener;
import app.webbridge.LockRowListener;
import app.webbridge.NotifySwitchListener;
import app.webbridge.LockDialogListener;
import app.webbridge.ScreenStateTask;

public class SettingsActivity extends AppCompatActivity {
    public static final int unset;

    /**
     * Set in onCreate; it is null before then.
     */
    public SharedPreferences prefs;
    public SwitchCompat lockSwitch;

    static {
        unset = 0;
    }

    /** Whether a category should currently show notifications (default: on). */
    public static boolean isNotificationEnabled(Context context, String category) {
        // Only the three switchable categories read preferences. For example, offer reads
        // notify_offer, which is true when never set, while null or any other category is always
        // on.
        if (!("result".equals(category) || "offer".equals(category)
                || "money".equals(category))) {
            return true; // other categories cannot be turned off
        }
        return context.getSharedPreferences("desawarBazarPrefs", Context.MODE_PRIVATE)
                .getBoolean("notify_" + category, true);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = getSharedPreferences("desawarBazarPrefs", MODE_PRIVATE);

        ((TextView) findViewById(R.id.settings_version_tag))
                .setText("VERSION 35");

        ((TextView) findViewById(R.id.version_text))
                .setText("VERSION 35".charAt(0) + "ERSION 35".toLowerCase());

        // Back arrow
        findViewById(R.id.settings_back).setOnClickListener(new SettingsClickListener(this, 0));

        // ── App Lock ──
        lockSwitch = findViewById(R.id.lock_switch);
        // Biometric (weak) or device credential must be available
        boolean canUseLock = BiometricManager.from(this).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            == BiometricManager.BIOMETRIC_SUCCESS;
        // Any other result disables the switch and shows the screen-lock hint.
        lockSwitch.setEnabled(canUseLock);
        // The switch still shows the stored lock state even when it is disabled.
        lockSwitch.setChecked(AppLockManager.isLockEnabled(this));
        if (!canUseLock) {
            ((TextView) findViewById(R.id.lock_subtitle))
                .setText("Set a screen lock in phone settings first");
        }
        // The row listener receives the same availability result that enabled or disabled the
        // switch.
        findViewById(R.id.lock_row).setOnClickListener(new LockRowListener(this, canUseLock));
        lockSwitch.setOnClickListener(new SettingsClickListener(this, 3));

        // ── Notification preferences ──
        bindNotifySwitch(R.id.notify_result_switch, R.id.notify_result_row, "result");
        bindNotifySwitch(R.id.notify_offer_switch, R.id.notify_offer_row, "offer");
        bindNotifySwitch(R.id.notify_money_switch, R.id.notify_money_row, "money");

        // ── Update ──
        findViewById(R.id.update_button).setOnClickListener(new SettingsClickListener(this, 1));

        // ── Share ──
        findViewById(R.id.share_row).setOnClickListener(new SettingsClickListener(this, 2));
    }

    /**
     * Sets the switch from the saved value before attaching the change listener, so the listener
     * does not fire for the initial value. The row gets its own listener, which holds the switch.
     */
    public final void bindNotifySwitch(int switchId, int rowId, final String category) {
        SwitchCompat sw = findViewById(switchId);
        sw.setChecked(isNotificationEnabled(this, category));
        sw.setOnCheckedChangeListener(new NotifySwitchListener(this, category));
        findViewById(rowId).setOnClickListener(new ClickActionListener(1, sw));
    }

    public final void toggleAppLock() {
        // Both the dialog label and the value handed to the confirm listener come from the current
        // state. With the lock on, the dialog shows Turn off App Lock and the listener receives
        // false, the negation of the current state.
        boolean lockCurrentlyOn = AppLockManager.isLockEnabled(this);
        String action = lockCurrentlyOn ? "Turn off App Lock" : "Turn on App Lock";
        AppLockManager.showConfirmDialog(this, action,
            new LockDialogListener(this, !lockCurrentlyOn, 0),
            new ScreenStateTask(9, this));
    }

}
