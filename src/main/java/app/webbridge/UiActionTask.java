/*
 * Touches views, Toast and the activity, so each run belongs on the main thread; WebCallBridge
 * posts ids 5 to 9 through runOnUiThread. Ids 7 and 8 clear the same cookies and stored user
 * fields, and only 8 adds a toast.
 */
package app.webbridge;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.app.desawarbazar.MainActivity;
import com.app.desawarbazar.SettingsActivity;

// Main-thread UI actions on MainActivity, selected by id:
// 0..4 loading screen and navigation state, 5 call ended, 6 call started,
// 7 user logged out, 8 logout button, anything else opens the settings screen.
public final class UiActionTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public UiActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.navigationPending = false;
                activity.navigationLoading = true;
                // elapsedRealtime is monotonic, so wall-clock changes cannot distort how long the
                // navigation has been loading.
                activity.navigationStartedAt = SystemClock.elapsedRealtime();
                activity.errorView.setVisibility(View.GONE);
                break;
            case 1:
                activity.navigationPending = false;
                break;
            case 2:
                // Hides the screen at once, then resets the loading flag through setLoadingState.
                activity.loadingScreen.setVisibility(View.GONE);
                activity.setLoadingState(false);
                break;
            case 3:
                activity.enterFullscreen();
                break;
            case 4:
                // The fade to full opacity over 300 ms runs only while the loading screen is
                // shown.
                if (activity.loadingScreen.getVisibility() == View.VISIBLE) {
                    activity.loadingContent.animate().alpha(1).setDuration(300);
                }
                break;
            case 5:
                activity.setCallActive(false);
                break;
            case 6:
                activity.setCallActive(true);
                break;
            case 7:
                // removeAllCookies runs asynchronously with no callback; flush then asks for the
                // cookie store to be written out.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                // apply() writes the change in the background. Only user_id and user_name are
                // removed, so other keys such as fcm_token stay.
                activity.prefs.edit().remove("user_id").remove("user_name").apply();
                break;
            case 8:
                // Clear local session
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                activity.prefs.edit().remove("user_id").remove("user_name").apply();
                Toast.makeText(activity, "Logged out", Toast.LENGTH_SHORT).show();
                break;
            default:
                // Reached by id 9 from WebCallBridge and by any unlisted id; the result returns to
                // MainActivity under REQUEST_SETTINGS.
                Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                activity.startActivityForResult(settingsIntent, MainActivity.REQUEST_SETTINGS);
                break;
        }
    }
}
