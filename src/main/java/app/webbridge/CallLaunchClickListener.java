package app.webbridge;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import audit.AuditLog;

import com.app.desawarbazar.IncomingCallActivity;
import com.app.desawarbazar.MainActivity;

// kind=0: accepts an incoming call and opens it in MainActivity;
// any other kind forwards the click to a wrapped listener and then calls a(1) on the owner.
public final class CallLaunchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public CallLaunchClickListener(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                IncomingCallActivity activity = (IncomingCallActivity) owner;
                String callUrl = (String) payload;
                AuditLog.record(activity, activity.callId);
                // Keyguard handling runs only from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
                    if (keyguardManager != null) {
                        // No answer is awaited. The callback is empty, not null, because Robolectric's
                        // keyguard calls it without a check.
                        keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
                        });
                    }
                }
                String callId = activity.callId;
                // NEW_TASK is needed to start from this screen, and SINGLE_TOP reuses MainActivity
                // when it is on top, so the call extras arrive there.
                activity.startActivity(
                        new Intent(activity, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .putExtra("call_id", callId)
                                .putExtra("call_url", callUrl));
                // Closed only after MainActivity has been started, so the call screen is not left
                // behind.
                activity.finish();
                break;
            }
            default: {
                j3.k_2 dialog = (j3.m_2) owner;
                View.OnClickListener wrapped = (View.OnClickListener) payload;
                wrapped.onClick(v);
                dialog.a(1);
            }
        }
    }
}
