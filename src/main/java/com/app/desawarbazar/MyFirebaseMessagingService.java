/*
 * Receives push messages and messaging tokens for the app. A data type of call or call_end goes to
 * the call path, which either dismisses a call or posts a ringing full-screen call notification
 * that expires 45 seconds after the push was sent. Every other message can become an ordinary
 * notification. Its title, body and link come from the data payload, gaps are filled from the
 * notification payload, and the category decides both the channel and whether the user's settings
 * allow it. The token is kept in the same preferences file that SettingsActivity uses for its
 * switches.
 */
package com.app.desawarbazar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import app.calls.CallNotifier;
import app.support.NotificationChannels;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel ids for the alert categories. channelIdForCategory maps category strings onto them,
     * with desawar_alerts as the fallback.
     */
    private static final String CHANNEL_ALERTS = "desawar_alerts";
    private static final String CHANNEL_RESULTS = "desawar_results";
    private static final String CHANNEL_OFFERS = "desawar_offers";
    private static final String CHANNEL_MONEY = "desawar_money";
    private static final String TAG = "FCMService";
    /**
     * Shared preferences file name, also used by SettingsActivity for the notification switches.
     */
    private static final String PREFS = "desawarBazarPrefs";
    private static final String KEY_FCM_TOKEN = "fcm_token";

    @Override
    public final void onNewToken(String token) {
        // Each new token overwrites the previous one, and apply writes it in the background
        // without waiting.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Message received from: " + remoteMessage.getFrom());

        // Call pushes return before the title, body and category checks, so the Settings toggles
        // never suppress them.
        boolean isCall = "call".equals(remoteMessage.getData().get("type"));
        boolean isCallEnd = "call_end".equals(remoteMessage.getData().get("type"));
        if (isCall || isCallEnd) {
            handleCallPush(remoteMessage, isCallEnd);
            return;
        }

        String title = "";
        String message = "";
        // nolink marks that there is no link and selects the branch without a notification_url
        // extra.
        String url = "nolink";

        // Data payload: title/body/link keys.
        if (remoteMessage.getData().size() > 0) {
            // Data values take precedence. A missing key becomes an empty string here, which lets
            // the notification payload fill it in below.
            title = remoteMessage.getData().get("title") != null
                ? remoteMessage.getData().get("title") : "";
            message = remoteMessage.getData().get("body") != null
                ? remoteMessage.getData().get("body") : "";
            url = remoteMessage.getData().get("link") != null
                ? remoteMessage.getData().get("link") : "nolink";
        }
        // Notification payload fills in a missing title/body.
        if (remoteMessage.getNotification() != null) {
            if (title.isEmpty()) {
                title = remoteMessage.getNotification().getTitle() != null
                    ? remoteMessage.getNotification().getTitle() : "";
            }
            if (message.isEmpty()) {
                message = remoteMessage.getNotification().getBody() != null
                    ? remoteMessage.getNotification().getBody() : "";
            }
        }

        // User toggles from Settings: honour the category before showing anything
        String category = remoteMessage.getData().get("category");
        // A missing category is null, which isNotificationEnabled treats as always on.
        if (!SettingsActivity.isNotificationEnabled(this, category)) {
            return;
        }

        // A message with neither a title nor a body is dropped without a notification.
        if (!title.isEmpty() || !message.isEmpty()) {
            // The same random value is used as both the notification id and the PendingIntent
            // request code. As a result, each notification keeps its own tap intent and does not
            // replace earlier ones.
            int notificationId = UUID.randomUUID().hashCode(); // unique per notification
            String mainActivityUrl;

            // With a link, the tap opens MainActivity with the URL in notification_url and
            // SINGLE_TOP set. Without one, the tap just opens MainActivity with CLEAR_TOP. Apart
            // from this intent, both branches build the same notification.
            if (url != null && !url.equals("nolink") && !url.isEmpty()) {
                mainActivityUrl = url;
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("notification_url", mainActivityUrl);
                // FLAG_ONE_SHOT lets the tap intent fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, notificationId, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                // The sound is a raw resource, addressed by an android.resource URI built from the
                // package name and the resource id.
                Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
                String channelId = channelIdForCategory(category);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
                mBuilder.setSmallIcon(R.drawable.ic_notification);
                mBuilder.setColor(0xFF48A799);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(message);
                // Big-text style showing the full message
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message);
                mBuilder.setStyle(bigTextStyle);
                mBuilder.setSound(uri);
                // Vibrate
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                // Auto-cancel on tap
                mBuilder.setAutoCancel(true);
                NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android O the channel's sound takes the place of the one set on the
                // builder. Re-creating an existing channel does not change its sound, so the sound
                // set here applies when each channel id is first created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannels.prepareChannelGroup();
                    // The visible channel name follows the same category test as the id. For
                    // example, offer gives desawar_offers named Offers, while null or any other
                    // value gives desawar_alerts named Desawar Bazar Notifications.
                    NotificationChannel channel = NotificationChannels.createChannel(
                        channelId,
                        "result".equals(category) ? "Results" :
                            "offer".equals(category) ? "Offers" :
                                "money".equals(category) ? "Deposit & Withdrawal"
                                    : "Desawar Bazar Notifications");
                    NotificationChannels.enableBadge(channel);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                    channel.setSound(uri, audioAttributes);
                    notificationManager.createNotificationChannel(channel);
                    NotificationChannels.createChannelGroup(notificationManager);
                }
                notificationManager.notify(notificationId, mBuilder.build());
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, notificationId, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
                String channelId = channelIdForCategory(category);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
                mBuilder.setSmallIcon(R.drawable.ic_notification);
                mBuilder.setColor(0xFF48A799);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(message);
                // Big-text style showing the full message
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message);
                mBuilder.setStyle(bigTextStyle);
                mBuilder.setSound(uri);
                // Vibrate
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                // Auto-cancel on tap
                mBuilder.setAutoCancel(true);

                NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannels.prepareChannelGroup();
                    NotificationChannel channel = NotificationChannels.createChannel(
                        channelId,
                        "result".equals(category) ? "Results" :
                            "offer".equals(category) ? "Offers" :
                                "money".equals(category) ? "Deposit & Withdrawal"
                                    : "Desawar Bazar Notifications");
                    NotificationChannels.enableBadge(channel);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                    channel.setSound(uri, audioAttributes);
                    notificationManager.createNotificationChannel(channel);
                    NotificationChannels.createChannelGroup(notificationManager);
                }

                notificationManager.notify(notificationId, mBuilder.build());
            }
        }
    }

    /**
     * Handles "call" and "call_end" pushes.
     */
    private void handleCallPush(RemoteMessage msg, boolean isEnd) {
        Map<String, String> data = msg.getData();
        String callId = data.get("call_id") != null ? data.get("call_id") : "";

        if (isEnd) {
            // Dismiss the matching call
            CallNotifier.dismissCall(this, callId);
            return;
        }

        // A call push rings for 45 seconds from sent_at; late pushes are dropped.
        String sentAtRaw = data.get("sent_at");
        // sent_at is read in milliseconds, like System.currentTimeMillis. If it is absent or not a
        // number, the push counts as sent now.
        long sentAt = System.currentTimeMillis();
        try {
            if (sentAtRaw != null) sentAt = Long.parseLong(sentAtRaw.trim());
        } catch (NumberFormatException ignored) {
        }
        // Taking the minimum stops a future sent_at from stretching the ring. A push sent 10 s ago
        // expires 35 s from now, and one stamped 60 s ahead still expires 45 s from now. One sent
        // 50 s ago gets an expiresAt 5 s in the past and is dropped.
        long expiresAt = Math.min(sentAt, System.currentTimeMillis()) + 45000L;
        if (expiresAt <= System.currentTimeMillis()) {
            return;
        }

        String callUrl = data.get("link");
        NotificationManager nm =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Falls back to the system default ringtone when the user's chosen ringtone is not
        // available.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(
            this, RingtoneManager.TYPE_RINGTONE);
        if (ringtone == null) {
            ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }

        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_IMMUTABLE : 0;

        // The ringing channel uses ringtone audio usage and a vibration pattern of no delay, 1 s
        // on, then 1 s off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = NotificationChannels.createRingtoneChannel();
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            ch.setSound(ringtone, attrs);
            NotificationChannels.enableBadge(ch);
            ch.setVibrationPattern(new long[]{0, 1000, 1000});
            NotificationChannels.applyRingtoneOptions(ch);
            nm.createNotificationChannel(ch);
        }

        // Distinct request codes 1, 2 and 3 keep the three intents apart. With
        // FLAG_UPDATE_CURRENT, a later call push replaces the extras of the matching earlier
        // intent, so each intent carries the newest call's data.
        PendingIntent fullScreen = PendingIntent.getActivity(this, 1,
            new Intent(this, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra("call_id", callId)
                .putExtra("call_url", callUrl)
                .putExtra("expires_at", expiresAt),
            PendingIntent.FLAG_UPDATE_CURRENT | mutable);

        PendingIntent answer = PendingIntent.getActivity(this, 2,
            new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("call_id", callId)
                .putExtra("call_url", callUrl),
            PendingIntent.FLAG_UPDATE_CURRENT | mutable);

        // Decline goes to CallActionReceiver, which dismisses the call by its id.
        PendingIntent decline = PendingIntent.getBroadcast(this, 3,
            new Intent(this, CallActionReceiver.class)
                .setAction("com.app.desawarbazar.CALL_DECLINE")
                .putExtra("call_id", callId),
            PendingIntent.FLAG_UPDATE_CURRENT | mutable);

        // Caller shown in the call style
        Person caller = new Person.Builder().setName("Support Call").setImportant(true).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "desawar_incoming_call");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(0xFF48A799);
        builder.setContentTitle("Support Call");
        builder.setContentText("Incoming voice call");
        // The incoming-call style needs both intents, so a null one fails here with a named
        // message.
        Objects.requireNonNull(decline, "declineIntent is required");
        Objects.requireNonNull(answer, "answerIntent is required");
        // Incoming-call style with decline and answer actions
        builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer));
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Full-screen intent with high priority
        builder.setFullScreenIntent(fullScreen, true);
        // Tapping the notification body opens the same ringing screen as the full-screen intent.
        builder.setContentIntent(fullScreen);
        // Ongoing, not auto-cancelled
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        // Stop ringing once the call expires.
        builder.setTimeoutAfter(Math.max(1L, expiresAt - System.currentTimeMillis()));
        // Before Android O, these builder sound and vibration values apply directly; from O, the
        // channel's settings take their place.
        builder.setSound(ringtone, AudioManager.STREAM_RING);
        builder.setVibrate(new long[]{0, 1000, 1000});

        Notification notification = builder.build();
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the
        // notification shade is opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        // The fixed id 4202 means a new call replaces any notification that is still ringing. It
        // differs from the ongoing-call id 4201 used by CallService.
        nm.notify(4202, notification);
    }

    /**
     * Maps result, offer and money to their own channels; null or any other category falls back to
     * desawar_alerts.
     */
    public static String channelIdForCategory(String category) {
        if ("result".equals(category)) {
            return CHANNEL_RESULTS;
        }
        if ("offer".equals(category)) {
            return CHANNEL_OFFERS;
        }
        if ("money".equals(category)) {
            return CHANNEL_MONEY;
        }
        return CHANNEL_ALERTS;
    }
}
