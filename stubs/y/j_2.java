// Stand-in for the compat helper that registers a runtime receiver with export flags.
package y;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class j_2 {
    /** flags: 2 exported, 4 not exported (the framework's RECEIVER_* values). */
    public static Intent e(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }
}
