/*
 * Started service that turns itself into a foreground service showing an ongoing-call
 * notification. The notification has a running timer, a tap target that reopens MainActivity, and
 * a hang-up button that broadcasts END_CALL within this app. If the system refuses the foreground
 * start, the service stops itself. It cannot be bound, is not restarted after being killed, and
 * stops when the task is removed unless WebCallState.inCall is set.
 */
package com.app.desawarbazar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import app.support.NotificationChannels;
import app.system.SystemServices;
import app.webbridge.WebCallState;

import java.util.Objects;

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
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O. The call channel is set up with no
        // sound or vibration before the notification that uses it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannels.createCallChannel();
            NotificationChannels.setCallChannelDescription(channel);
            NotificationChannels.disableCallChannelVibration(channel);
            NotificationChannels.silenceCallChannel(channel);
            ((NotificationManager) SystemServices.getNotificationService(this)).createNotificationChannel(channel);
        }

        // FLAG_IMMUTABLE is only defined from API 23, so older releases pass no extra flag.
        int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_IMMUTABLE : 0;

        PendingIntent openApp = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag);

        // setPackage limits the END_CALL broadcast to receivers inside this app.
        PendingIntent endCall = PendingIntent.getBroadcast(this, 1,
            new Intent("com.app.desawarbazar.END_CALL")
                .setPackage(getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "desawar_call_active");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(0xFF48A799);
        builder.setContentTitle("Support Call");
        builder.setContentText("Call in progress");
        // Caller shown in the call style
        Person caller = new Person.Builder().setName("Support Call").build();
        // The ongoing-call style needs a hang-up intent, so a null one fails here with a named
        // message rather than somewhere inside the style.
        Objects.requireNonNull(endCall, "hangUpIntent is required");
        // Ongoing-call style with a hang-up action
        builder.setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, endCall));
        builder.setContentIntent(openApp);
        // Ongoing event
        builder.setOngoing(true);
        // The chronometer counts up from the setWhen time, so the notification shows how long the
        // call has been running.
        builder.setUsesChronometer(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setColorized(true);
        Notification notification = builder.build();

        try {
            // From Android Q the phone-call foreground type is passed explicitly; older releases
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Id 4201 differs from the incoming-call id 4202, so the ongoing and ringing
                // notifications never replace each other.
                startForeground(4201, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(4201, notification);
            }
        } catch (RuntimeException e) {
            // Could not enter the foreground; stop instead of crashing.
            stopSelf();
        }
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away mid-call must not tear down the call.
        if (!WebCallState.inCall) stopSelf();
    }
}
