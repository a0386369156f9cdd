package app.webbridge;

import android.content.Context;
import android.media.AudioManager;
import android.webkit.JavascriptInterface;

import com.app.desawarbazar.MainActivity;

/**
 * JavaScript bridge for the web app.
 *
 * <p>Every call goes to the current {@link MainActivity} if it is usable; with no activity set,
 * the call-related methods act on {@link WebCallState} directly while a call runs in the background.
 * UI work is posted to the main thread with {@code runOnUiThread}.
 */
public final class WebCallBridge {
    /**
     * volatile because JavaScript interface methods run on a WebView background thread, not on the
     * main thread.
     */
    public volatile MainActivity activity;

    // --- helpers ---

    public final MainActivity getActiveActivity() {
        // Read once into a local so a concurrent clear cannot change it between the check and its
        // use.
        MainActivity act = activity;
        // A refused bridge returns null, and every caller then returns without acting.
        if (act == null || !act.isBridgeAllowed(act.bridgeToken)) return null;
        return act;
    }

    // --- JS interface methods ---

    @JavascriptInterface
    public String getAppVersion() {
        // Keep this equal to the version sent with the token upload.
        return String.valueOf(35);
    }

    @JavascriptInterface
    public void onUserLoggedIn(String userId, String userName) {
        MainActivity act = getActiveActivity();
        if (act == null) return;
        // apply() writes asynchronously, so this needs no main-thread hop.
        act.prefs.edit().putString("user_id", userId).putString("user_name", userName).apply();
    }

    @JavascriptInterface
    public void onUserLoggedOut() {
        MainActivity act = getActiveActivity();
        if (act == null) return;
        act.runOnUiThread(new UiActionTask(act, 7));
    }

    @JavascriptInterface
    public String getFcmToken() {
        MainActivity act = getActiveActivity();
        // An empty string, never null, goes back to JavaScript when there is no activity or no
        // stored token.
        if (act == null) return "";
        return act.prefs.getString("fcm_token", "");
    }

    @JavascriptInterface
    public void setSpeakerOn(boolean on) {
        // Checks the raw field, not getActiveActivity, so an activity that is set but refused ends
        // in the return below rather than the background path.
        if (activity == null) {
            // No activity alive: the call is in background mode; switch the route directly.
            if (WebCallState.callInBackground && WebCallState.appContext != null && WebCallState.callWebView != null) {
                AudioManager audioManager = (AudioManager) WebCallState.appContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) audioManager.setSpeakerphoneOn(on);
            }
            return;
        }
        MainActivity act = getActiveActivity();
        if (act == null) return;
        act.runOnUiThread(new SpeakerToggleTask(act, on, 1));
    }

    @JavascriptInterface
    public void onCallStarted() {
        MainActivity act = getActiveActivity();
        if (act == null) return;
        act.runOnUiThread(new UiActionTask(act, 6));
    }

    @JavascriptInterface
    public void onCallEnded() {
        if (activity == null) {
            // No activity set: end a background call directly through the shared state.
            if (WebCallState.callInBackground) WebCallState.endCall();
            return;
        }
        MainActivity act = getActiveActivity();
        if (act == null) return;
        act.runOnUiThread(new UiActionTask(act, 5));
    }

    @JavascriptInterface
    public void onLogoutButtonClicked() {
        MainActivity act = getActiveActivity();
        if (act == null) return;
        act.runOnUiThread(new UiActionTask(act, 8));
    }

    @JavascriptInterface
    public void openAppSettings() {
        MainActivity act = getActiveActivity();
        if (act == null) return;
        act.runOnUiThread(new UiActionTask(act, 9));
    }
}
