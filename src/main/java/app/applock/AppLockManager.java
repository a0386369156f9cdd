package app.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

/** App lock: when on, the app opens only after the device's own credential screen says OK. */
public abstract class AppLockManager {
    public static final String PREF_KEY = "app_lock_enabled";

    public static boolean isLockEnabled(Context context) {
        return context.getSharedPreferences("desawarBazarPrefs", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY, false);
    }

    /** Asks to confirm action; onConfirm on confirm, onCancel on cancel or dismissal. */
    public static void showConfirmDialog(Activity activity, String action,
                                         DialogInterface.OnClickListener onConfirm, Runnable onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(action)
                .setMessage(action + "?")
                .setPositiveButton("Confirm", onConfirm)
                .setNegativeButton("Cancel", (dialog, which) -> onCancel.run())
                .setOnCancelListener(dialog -> onCancel.run())
                .show();
    }

    /**
     * Hides the activity's content and opens the device's credential screen, whose answer comes to
     * onActivityResult with requestCode. False when the device has no credential to confirm.
     */
    public static boolean requestUnlock(Activity activity, int requestCode) {
        KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
        Intent unlock = keyguardManager.createConfirmDeviceCredentialIntent("Desawar Bazar", "Unlock to continue");
        if (unlock == null) return false;
        activity.findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
        activity.startActivityForResult(unlock, requestCode);
        return true;
    }
}
