package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.app.desawarbazar.SecureConfig;
import com.app.desawarbazar.SettingsActivity;

// Settings clicks: 0 back, 1 update (closes with RESULT_OK, MainActivity's request 1008 then checks
// for an update), 2 share the app's link, 3 the app lock switch.
public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final int kind;

    public SettingsClickListener(SettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                activity.finish();
                break;
            case 1:
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            case 2: {
                Intent share = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, SecureConfig.getInstance().getDefaultHome());
                activity.startActivity(Intent.createChooser(share, "Share via"));
                break;
            }
            default:
                activity.toggleAppLock();
        }
    }
}
