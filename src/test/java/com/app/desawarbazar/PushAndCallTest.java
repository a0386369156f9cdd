/*
 * Covers push handling and support calls end to end. Messages handed to MyFirebaseMessagingService
 * become notifications on per-category channels. Call pushes ring with a full-screen
 * IncomingCallActivity. An answered call then runs through WebCallBridge, CallService and the
 * shared WebCallState until hang-up. Pushes are simulated by creating the service and calling
 * onMessageReceived, and taps by sending the notifications' pending intents.
 */
package com.app.desawarbazar;

import static com.app.desawarbazar.MainActivityTest.HOME;
import static com.app.desawarbazar.MainActivityTest.app;
import static com.app.desawarbazar.MainActivityTest.bridge;
import static com.app.desawarbazar.MainActivityTest.launch;
import static com.app.desawarbazar.MainActivityTest.pageStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import app.webbridge.BlockNavigationClient;
import app.webbridge.WebCallBridge;
import app.webbridge.WebCallState;

import com.google.firebase.messaging.RemoteMessage;


import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Push messages and support calls, from the push host's calls to the call's end. */
@RunWith(RobolectricTestRunner.class)
public class PushAndCallTest {
    /**
     * Robolectric's NotificationManager keeps what was posted, so tests read notifications back
     * from it by id or as a list.
     */
    final NotificationManager notifications = app().getSystemService(NotificationManager.class);

    @After
    public void clearCallState() {
        // WebCallState fields are static, so a call left open by one test would otherwise carry
        // into the next. WebCallState.mainActivity is not reset here.
        WebCallState.callWebView = null;
        WebCallState.callInBackground = false;
        WebCallState.inCall = false;
    }

    /** The push host's part: the service is created, then the message handed to onMessageReceived(). */
    static void push(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        // Arguments are key, value pairs; an odd count throws when the last key has no value.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // Each message reaches a newly created service instance, with onCreate already run by
        // setupService.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTokenIsWhatThePageAndTheUploadRead() {
        // The token is saved before any activity exists; the bridge later returns it to a
        // home-origin page.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-9");
        MainActivity activity = launch().get();
        pageStarted(activity, HOME);
        assertEquals("token-9", bridge(activity).getFcmToken());
    }

    @Test
    public void dataMessagePostsOnItsCategoryChannelAndOpensItsLink() throws Exception {
        // Category result maps to the desawar_results channel, and link becomes the
        // notification_url extra of the tap intent.
        push("title", "Result out", "body", "Gali 42", "link", HOME + "results", "category", "result");
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("desawar_results", posted.getChannelId());
        assertEquals("Result out", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(HOME + "results", tap.getStringExtra("notification_url"));
        // Pins the resource id so the channel's sound URI below can be compared as exact text;
        // opening the stream then shows the URI resolves to a real resource.
        assertEquals(2131820545, R.raw.notification_sound);
        Uri sound = notifications.getNotificationChannel("desawar_results").getSound();
        assertEquals("android.resource://com.app.desawarbazar/2131820545", sound.toString());
        app().getContentResolver().openInputStream(sound).close();
    }

    @Test
    public void notificationPayloadFillsAnEmptyTitleAndBody() {
        // gcm.n.e set to 1 marks a notification payload, whose title and body fill in for the
        // missing data fields. With no link, the tap intent carries no URL.
        push("gcm.n.e", "1", "gcm.n.title", "Offer", "gcm.n.body", "10% more", "category", "offer");
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("desawar_offers", posted.getChannelId());
        assertEquals("Offer", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("notification_url"));
    }

    @Test
    public void messageWithoutTitleAndBodyPostsNothing() {
        // A link and a category alone are not enough to post anything.
        push("link", HOME, "category", "money");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void callPushRingsWithAnswerDeclineAndTheCallScreen() throws Exception {
        // sent_at is the current time, so the call counts as fresh and rings.
        push("type", "call", "call_id", "7", "link", HOME + "call/7", "sent_at", String.valueOf(System.currentTimeMillis()));
        Notification ringing = shadowOf(notifications).getNotification(4202);
        assertEquals("desawar_incoming_call", ringing.getChannelId());
        // FLAG_INSISTENT makes the notification sound repeat until it is cancelled.
        assertTrue((ringing.flags & Notification.FLAG_INSISTENT) != 0);
        Intent screen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        // The call screen is given an expiry time in the future.
        assertTrue(screen.getLongExtra("expires_at", 0) > System.currentTimeMillis());

        PendingIntent decline = null;
        // An action aimed at MainActivity is the answer action and must carry the call's URL and
        // id. Any other action is taken as decline.
        for (Notification.Action action : ringing.actions) {
            Intent target = shadowOf(action.actionIntent).getSavedIntent();
            if (target.getComponent().getClassName().equals(MainActivity.class.getName())) {
                assertEquals(HOME + "call/7", target.getStringExtra("call_url"));
                assertEquals("7", target.getStringExtra("call_id"));
            } else {
                decline = action.actionIntent;
            }
        }
        ActivityController<IncomingCallActivity> open = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup();
        // Sending decline with the call screen open must cancel the ringing and finish that
        // screen. If no decline action exists, decline is still null and this line throws.
        decline.send();
        idle();
        assertNull(shadowOf(notifications).getNotification(4202));
        assertTrue(open.get().isFinishing());
    }

    @Test
    public void latePushRingsNotAndCallEndStopsTheRinging() {
        // Sent 46 s ago, the call is too late to ring. Without sent_at the same call does ring, so
        // a missing time is not treated as late.
        push("type", "call", "call_id", "8", "sent_at", String.valueOf(System.currentTimeMillis() - 46000));
        assertEquals(0, shadowOf(notifications).size());

        push("type", "call", "call_id", "8");
        assertNotNull(shadowOf(notifications).getNotification(4202));
        // A call_end push for the same id cancels the ringing notification.
        push("type", "call_end", "call_id", "8");
        assertNull(shadowOf(notifications).getNotification(4202));
    }

    /**
     * Builds the call screen for call 7 with expires_at set expiresIn milliseconds from now; a
     * negative value gives a call that has already expired.
     */
    static ActivityController<IncomingCallActivity> callScreen(long expiresIn) {
        Intent intent = new Intent(app(), IncomingCallActivity.class).putExtra("call_id", "7")
                .putExtra("call_url", HOME + "call/7").putExtra("expires_at", System.currentTimeMillis() + expiresIn);
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
    }

    @Test
    public void callScreenAcceptOpensTheCallAndDeclineStopsTheRinging() {
        // A notification posted under 4202 lets the test see accept clear the ringing.
        notifications.notify(4202, new Notification());
        IncomingCallActivity screen = callScreen(40000).get();
        // The screen names the caller as Support Call and runs the pulse animation.
        assertEquals("Support Call", ((TextView) screen.findViewById(R.id.call_caller)).getText().toString());
        assertNotNull(screen.findViewById(R.id.call_pulse).getAnimation());
        // Accept starts MainActivity with the call URL, closes the screen and cancels the ringing.
        screen.findViewById(R.id.call_accept).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(HOME + "call/7", call.getStringExtra("call_url"));
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(notifications).getNotification(4202));

        notifications.notify(4202, new Notification());
        IncomingCallActivity declined = callScreen(40000).get();
        declined.findViewById(R.id.call_decline).performClick();
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(notifications).getNotification(4202));
    }

    @Test
    public void callScreenClosesWhenTheCallEndsElsewhereOrExpires() {
        IncomingCallActivity ended = callScreen(40000).get();
        // The broadcast is limited to the app's package. CALL_ENDED for another call id leaves the
        // screen open, while a matching id finishes it.
        app().sendBroadcast(new Intent("com.app.desawarbazar.CALL_ENDED").setPackage(app().getPackageName())
                .putExtra("call_id", "other"));
        idle();
        assertFalse(ended.isFinishing());
        app().sendBroadcast(new Intent("com.app.desawarbazar.CALL_ENDED").setPackage(app().getPackageName())
                .putExtra("call_id", "7"));
        idle();
        assertTrue(ended.isFinishing());

        IncomingCallActivity expiring = callScreen(5000).get();
        // With a 5000 ms expiry, 5100 ms of looper time closes the screen. An expiry already past
        // makes the screen close during setup.
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        assertTrue(expiring.isFinishing());
        assertTrue(callScreen(-1).get().isFinishing());
    }

    @Test
    public void activeCallRunsCallServiceAndHangUpEndsIt() throws Exception {
        MainActivity activity = launch().get();
        pageStarted(activity, HOME + "call/7");
        WebCallBridge bridge = bridge(activity);
        AudioManager audio = app().getSystemService(AudioManager.class);
        // Starting a call switches audio to MODE_IN_COMMUNICATION and starts CallService.
        bridge.onCallStarted();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        bridge.setSpeakerOn(true);
        assertTrue(audio.isSpeakerphoneOn());

        // The service runs with the intent the bridge started and goes foreground with
        // notification 4201 on the desawar_call_active channel.
        CallService service = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("desawar_call_active", ongoing.getChannelId());
        assertEquals(4201, shadowOf(service).getLastForegroundNotificationId());
        // Removing the app's task must not stop the service.
        service.onTaskRemoved(null);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The first action of the ongoing notification is hang-up. It clears callActive,
        // dispatches the desawar:endcall event to the page, restores normal audio mode and stops
        // CallService.
        ongoing.actions[0].actionIntent.send();
        idle();
        assertFalse(activity.callActive);
        assertEquals("window.dispatchEvent(new Event('desawar:endcall'))", shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(CallService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void callOutlivesMainActivityUntilHangUp() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        pageStarted(activity, HOME + "call/7");
        WebCallBridge bridge = bridge(activity);
        bridge.onCallStarted();
        // Destroying the activity mid-call keeps its WebView in WebCallState, drops the activity
        // from the bridge and from the state, and swaps in a BlockNavigationClient. The bridge
        // still controls audio afterwards.
        controller.pause().stop().destroy();

        assertSame(activity.webView, WebCallState.callWebView);
        assertNull(WebCallState.mainActivity);
        assertNull(bridge.activity);
        assertTrue(WebCallState.callInBackground && WebCallState.inCall);
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof BlockNavigationClient);
        bridge.setSpeakerOn(true);
        assertTrue(app().getSystemService(AudioManager.class).isSpeakerphoneOn());

        // END_CALL, limited to the app's package, makes the kept WebView dispatch desawar:endcall.
        app().sendBroadcast(new Intent("com.app.desawarbazar.END_CALL").setPackage(app().getPackageName()));
        idle();
        assertEquals("window.dispatchEvent(new Event('desawar:endcall'))", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // The kept WebView is released and destroyed only after a delay, within 1600 ms of looper
        // time.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertNull(WebCallState.callWebView);
        assertFalse(WebCallState.inCall);
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());
    }

    @Test
    public void pageEndsABackgroundCall() {
        ActivityController<MainActivity> controller = launch();
        pageStarted(controller.get(), HOME + "call/7");
        WebCallBridge bridge = bridge(controller.get());
        bridge.onCallStarted();
        controller.pause().stop().destroy();
        // With the activity gone, the page's own onCallEnded clears the kept WebView and restores
        // normal audio at once, with no idling needed.
        bridge.onCallEnded();
        assertNull(WebCallState.callWebView);
        assertEquals(AudioManager.MODE_NORMAL, app().getSystemService(AudioManager.class).getMode());
    }
}
