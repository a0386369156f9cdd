package app.webbridge;

import android.widget.CompoundButton;

import com.app.desawarbazar.SettingsActivity;

// Stores a notification category's switch as notify_<category>, which isNotificationEnabled reads.
public final class NotifySwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;
    public final String category;

    public NotifySwitchListener(SettingsActivity activity, String category) {
        this.activity = activity;
        this.category = category;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.prefs.edit().putBoolean("notify_" + category, isChecked).apply();
    }
}
