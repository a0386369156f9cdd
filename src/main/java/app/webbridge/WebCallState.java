/*
 * Static fields shared by EndCallReceiver, WebCallBridge and CleanupTask, so every user of them
 * sees the same call. endCall tears the call down on the main thread. When called from another
 * thread, it posts CleanupTask(1), which calls endCall again on the main thread.
 */
package app.webbridge;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.app.desawarbazar.CallService;
import com.app.desawarbazar.MainActivity;

/**
 * Static state of the active call and the WebView that hosts it.
 */
public abstract class WebCallState {
    /**
     * Bound to the main looper, so posted tasks run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static WebView callWebView;
    public static Object callState;
    public static Context appContext;
    public static String callUrl = "";
    public static boolean callInBackground;
    public static i4.c_2 callController;
    public static volatile boolean inCall;
    public static EndCallReceiver endCallReceiver;
    public static MainActivity mainActivity;

    public static void endCall() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new CleanupTask(1));
            return;
        }
        WebView wv = callWebView;
        // A null WebView means no call or one that already ended, so repeated calls do nothing.
        if (wv == null) return;

        if (endCallReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored here. appContext must be set whenever callWebView is.
                appContext.unregisterReceiver(endCallReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            endCallReceiver = null;
        }

        // State is cleared before the WebView is destroyed, so code that reads these fields no
        // longer sees the ended call.
        callWebView = null;
        callState = null;
        callController = null;
        inCall = false;

        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        appContext.stopService(new Intent(appContext, CallService.class));
        wv.destroy();
    }
}
