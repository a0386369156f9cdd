/*
 * Handles the end-call broadcast. With no call WebView, it only stops CallService, and only if an
 * application context is known. Otherwise it sends 'desawar:endcall' to the page, and 1500 ms
 * later, on the main thread, CleanupTask(0) runs WebCallState.endCall.
 */
package app.webbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.app.desawarbazar.CallService;

public final class EndCallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (WebCallState.callWebView == null) {
            if (WebCallState.appContext != null) {
                WebCallState.appContext.stopService(new Intent(WebCallState.appContext, CallService.class));
            }
            return;
        }
        WebCallState.callWebView.evaluateJavascript("window.dispatchEvent(new Event('desawar:endcall'))", null);
        // Give the page a moment to handle the event, then end the call.
        WebCallState.mainHandler.postDelayed(new CleanupTask(0), 1500);
    }
}
