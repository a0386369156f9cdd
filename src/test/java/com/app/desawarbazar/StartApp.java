/*
 * Starts the app the way a launcher does, from the package's launch intent, and prints the visible
 * texts at two moments so a person can read what the screen shows. Nothing is asserted. print
 * walks the window's view tree and reports only what is visible.
 */
package com.app.desawarbazar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host as Android does (MainActivity from its launcher intent) and prints
 * what the screen shows. Asserts nothing; kept out of the plain test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved by the package manager rather than by naming MainActivity,
        // so the manifest's launcher entry is what gets started.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("launched: " + launch.getComponent().getClassName());
        System.out.println("page loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        print(activity.getWindow().getDecorView(), "at start");
        // Together with the 500 ms before it, this idles the main looper 3.1 s in all, which is
        // what the "after 3 s" label means.
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        print(activity.getWindow().getDecorView(), "after 3 s");
    }

    private static void print(View view, String when) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Text faded to alpha 0 is not printed.
        if (view instanceof TextView && view.getAlpha() > 0) {
            System.out.println("on screen " + when + ": " + ((TextView) view).getText());
        } else if (view.getId() == R.id.webView) {
            System.out.println("on screen " + when + ": the web page");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), when);
        }
    }
}
