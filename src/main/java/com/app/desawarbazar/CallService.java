package com.app.desawarbazar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.lifecycle.g0_2;

import app.support.NotificationChannels;
import app.system.SystemServices;
import app.webbridge.WebCallState;

import java.util.Objects;

import x.a0_2;
import x.s0_2;
import x.u_2;

/**
 * Foreground service that keeps the process alive for the whole call.
 */
public class CallService extends Service {
    public static final int unset;

    static {
        unset = 0;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // On API 26+ the channel must exist before the notification is posted. It is created again
        // on every start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannels.createCallChannel();
            NotificationChannels.setCallChannelDescription(channel);
            NotificationChannels.disableCallChannelVibration(channel);
            NotificationChannels.silenceCallChannel(channel);
            ((NotificationManager) SystemServices.getNotificationService(this)).createNotificationChannel(channel);
        }

        // FLAG_IMMUTABLE exists from API 23. Below that no mutability flag is added.
        int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_IMMUTABLE : 0;

        PendingIntent openApp = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag);

        // setPackage limits the end-call broadcast to receivers inside this app.
        PendingIntent endCall = PendingIntent.getBroadcast(this, 1,
            new Intent("com.app.desawarbazar.END_CALL")
                .setPackage(getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag);

        u_2 builder = new u_2(this, "desawar_call_active");
        Notification base = builder.w;
        base.icon = R.drawable.ic_notification;
        builder.r = 0xFF48A799;
        builder.e = u_2.b("Support Call");
        builder.f = u_2.b("Call in progress");
        // Caller shown in the call style
        s0_2 caller = new s0_2();
        caller.a = "Support Call";
        caller.b = null;
        caller.c = null;
        caller.d = null;
        caller.e = false;
        caller.f = false;
        // Fails here, with this message, instead of inside the call-style constructor.
        Objects.requireNonNull(endCall, "hangUpIntent is required");
        // Ongoing-call style with a hang-up action
        builder.e(new a0_2(2, caller, endCall, null, null));
        builder.g = openApp;
        // Ongoing event
        builder.c(2, true);
        builder.m = true;
        base.when = System.currentTimeMillis();
        builder.p = "call";
        builder.k = 0;
        builder.x_3 = true;
        Notification notification = builder.a();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Id 4201 is used on older versions. It differs from the incoming-call id 4202, so
                // the ongoing and ringing notifications never replace each other.
                g0_2.r(this, notification);
            } else {
                startForeground(4201, notification);
            }
        } catch (RuntimeException e) {
            // Could not enter the foreground; stop instead of crashing.
            stopSelf();
        }
        // If the process is killed, the service is not recreated until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * The service stops only when WebCallState.inCall is false.
     */
    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away mid-call must not tear down the call.
        if (!WebCallState.inCall) stopSelf();
    }
}
