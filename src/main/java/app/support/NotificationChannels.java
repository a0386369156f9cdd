package app.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;

/**
 * Notification channel helpers (API 26+). Channels name no group: the callers create the group
 * after the channel.
 */
public abstract class NotificationChannels {
    private static NotificationChannelGroup channelGroup;

    /** The ongoing-call channel that CallService posts on. */
    public static NotificationChannel createCallChannel() {
        return new NotificationChannel("desawar_call_active", "Ongoing call", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setCallChannelDescription(NotificationChannel channel) {
        channel.setDescription("Shown while a support call is in progress");
    }

    public static void disableCallChannelVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void silenceCallChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static NotificationChannel createRingtoneChannel() {
        return new NotificationChannel("desawar_incoming_call", "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void applyRingtoneOptions(NotificationChannel channel) {
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static NotificationChannel createChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void enableBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void prepareChannelGroup() {
        if (channelGroup == null) {
            channelGroup = new NotificationChannelGroup("desawar_notifications", "Desawar Bazar");
        }
    }

    public static void createChannelGroup(NotificationManager manager) {
        manager.createNotificationChannelGroup(channelGroup);
    }
}
