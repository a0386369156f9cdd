/*
 * Full-screen ringing screen for one call, built from the call_id, call_url and expires_at extras.
 * It wakes the display over the lock screen, runs a pulse animation, and wires up the decline and
 * accept buttons. If the call has already expired, it finishes at once. While open, it listens for
 * the CALL_ENDED broadcast and schedules a task for the moment the call expires; onDestroy cancels
 * both.
 */
package com.app.desawarbazar;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.support.CallEndedReceiver;
import app.webbridge.ClickActionListener;
import app.webbridge.CallLaunchClickListener;
import app.webbridge.LockScreenHelper;
import app.webbridge.ScreenStateTask;

/**
 * Full-screen incoming-call UI, shown over the lock screen.
 */
public class IncomingCallActivity extends Activity {

    /**
     * Main-thread handler that owns the expiry task; onDestroy clears all of its callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String callId;

    public final CallEndedReceiver callEndedReceiver = new CallEndedReceiver(1, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show on top of the lock screen and wake the display
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.showOverLockScreen(this);
            LockScreenHelper.wakeScreen(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(0xFF48A799);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_incoming_call);

        Intent intent = getIntent();
        callId = intent.getStringExtra("call_id");
        final String callUrl = intent.getStringExtra("call_url");
        long expiresAt = intent.getLongExtra("expires_at", 0);
        // expires_at is a wall-clock time in milliseconds. A missing extra reads as 0, which makes
        // remaining negative and closes the screen at once. For example, an expiresAt 30000 ms
        // ahead gives a 30 s delay for the expiry task.
        long remaining = expiresAt - System.currentTimeMillis();
        if (remaining <= 0) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.call_caller)).setText("Support Call");

        // Scale-only pulse around the centre.
        ScaleAnimation pulseAnim = new ScaleAnimation(1f, 1.12f, 1f, 1.12f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Each half cycle lasts 900 ms. REVERSE with INFINITE repeats makes the view grow to 112%
        // and shrink back, without end.
        pulseAnim.setDuration(900);
        pulseAnim.setRepeatMode(Animation.REVERSE);
        pulseAnim.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.call_pulse).startAnimation(pulseAnim);

        findViewById(R.id.call_decline).setOnClickListener(new ClickActionListener(0, this));

        findViewById(R.id.call_accept).setOnClickListener(new CallLaunchClickListener(this, 0, callUrl));

        // Close when the call ends elsewhere or when it expires.
        IntentFilter filter = new IntentFilter("com.app.desawarbazar.CALL_ENDED");
        ContextCompat.registerReceiver(this, callEndedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        handler.postDelayed(new ScreenStateTask(7, this), remaining);
    }

    @Override
    public final void onBackPressed() {
        // Back press is ignored.
    }

    @Override
    public final void onDestroy() {
        // Removing every callback keeps the expiry task from running on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        try {
            // If onCreate finished early on an expired call, the receiver was never registered.
            // Unregistering then throws IllegalArgumentException, which is ignored here.
            unregisterReceiver(callEndedReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }
}
