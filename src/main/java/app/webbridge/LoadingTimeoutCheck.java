package app.webbridge;

import android.os.SystemClock;
import android.view.View;

import com.app.desawarbazar.MainActivity;

// While the loading screen is visible, asks the page whether its content is rendered; once the page has
// loaded or more than 3 seconds have passed since the start time, the loading screen is hidden.
public final class LoadingTimeoutCheck implements Runnable {
    public final MainActivity activity;
    public final long startTimeMillis;

    public LoadingTimeoutCheck(MainActivity activity, long startTimeMillis) {
        this.activity = activity;
        this.startTimeMillis = startTimeMillis;
    }

    @Override
    public final void run() {
        // Returns at once when something else has already hidden the loading screen.
        if (activity.loadingScreen.getVisibility() != View.VISIBLE) return;

        // startTimeMillis must also come from uptimeMillis; mixing clocks would break the 3-second
        // cutoff.
        long elapsed = SystemClock.uptimeMillis() - startTimeMillis;
        if (activity.pageLoaded || elapsed > 3000) {
            activity.hideLoadingScreen();
            return;
        }

        // True when the body has text and the page's own loader element is gone.
        activity.webView.evaluateJavascript(
                "(function(){" +
                        "var b=document.body;" +
                        "return !!b&&!document.querySelector('.mainLodeDiv')&&b.innerText.trim().length>0" +
                        "})()",
                new PageLoadedCallback(this, 1, this));
    }
}
