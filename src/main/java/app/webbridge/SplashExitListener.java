package app.webbridge;

import android.window.SplashScreen;
import android.window.SplashScreenView;

// Removes the splash screen view without an exit animation.
public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
    @Override
    public final void onSplashScreenExit(SplashScreenView view) {
        // The view must be removed, or the splash stays over the app content.
        view.remove();
    }
}
