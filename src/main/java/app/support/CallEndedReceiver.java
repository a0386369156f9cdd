package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.app.desawarbazar.IncomingCallActivity;

// kind 1: closes the IncomingCallActivity held in target when its call ends (a matching or empty id).
public final class CallEndedReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public CallEndedReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (kind == 1) {
            IncomingCallActivity activity = (IncomingCallActivity) target;
            String callId = intent.getStringExtra("call_id");
            if (callId == null || callId.isEmpty() || callId.equals(activity.callId)) {
                activity.finish();
            }
        }
    }
}
