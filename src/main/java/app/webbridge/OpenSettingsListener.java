package app.webbridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.app.desawarbazar.MainActivity;

// kind 1: opens the screen where the user allows installs from this app; MainActivity goes on with
// the install when the user comes back allowed.
public final class OpenSettingsListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public OpenSettingsListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), MainActivity.REQUEST_INSTALL_PERMISSION);
    }
}
