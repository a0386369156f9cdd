// Stand-in for the compat helper that asks the keyguard to dismiss for an activity.
package d;

import android.app.Activity;
import android.app.KeyguardManager;

public final class z_2 {
    public static void m(KeyguardManager keyguardManager, Activity activity) {
        keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
        });
    }
}
