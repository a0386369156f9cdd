package audit;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import app.system.SystemServices;

public abstract class AuditLog {
    /**
     * The user answered the ringing call (accept or decline): records it and stops the ringing
     * notification 4202, which is ongoing and insistent and would otherwise go on ringing.
     */
    public static void record(Context context, String callId) {
        Log.i("AuditLog", "Call " + callId + " answered by the user");
        ((NotificationManager) SystemServices.getNotificationService(context)).cancel(4202);
    }
}
