package app.calls;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.system.SystemServices;

public abstract class CallNotifier {
    /**
     * Stops the ringing notification and tells an open IncomingCallActivity that the call ended.
     * callId may be null or empty; the call screen then closes whatever call it shows.
     */
    public static void dismissCall(Context context, String callId) {
        ((NotificationManager) SystemServices.getNotificationService(context)).cancel(4202);
        context.sendBroadcast(new Intent("com.app.desawarbazar.CALL_ENDED")
                .setPackage(context.getPackageName())
                .putExtra("call_id", callId));
    }
}
