// Stand-in for the compat system-service getter: the keyguard service.
package b3;

import android.app.KeyguardManager;
import android.content.Context;

public final class f_2 {
    public static Object j(Context context) {
        return context.getSystemService(KeyguardManager.class);
    }
}
