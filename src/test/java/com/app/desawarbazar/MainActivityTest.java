/*
 * Drives MainActivity under Robolectric as the launcher would start it, then plays the WebView's
 * part by calling the captured WebViewClient, WebChromeClient and download listener directly. Each
 * test checks one job: the loading screen and error view, the JavaScript bridge and its origin
 * rule, page dialogs and permission requests, downloads, notification and call intents, and the
 * token upload to a local BackendStub. PushAndCallTest reuses the static helpers. Timed behaviour
 * is reached by advancing the main looper, and background work through waitFor, which sleeps and
 * idles in turn.
 */
package com.app.desawarbazar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import app.webbridge.WebCallBridge;

import backend.BackendStub;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's jobs, started as Android starts it, with the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Read from the environment. The first test expects the activity to load exactly this URL at
     * launch, and other tests append paths to it for pages of the home origin.
     */
    static final String HOME = System.getenv("DESAWAR_HOME");
    /**
     * Started once for the whole class and shared by every test; its tokens map is where the tests
     * look for the app's uploads.
     */
    static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Listens on port 18035, and start() returns the stub that later tests read and the class
        // teardown stops.
        backend = new BackendStub(18035, "test-key", "test-secret", 35, "").start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> launch() {
        // Uses the package's own launch intent, so the activity gets the same intent as a start
        // from the launcher; setup() runs the lifecycle through resume and makes the activity
        // visible.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The page at url has started loading in the main frame, as the WebView reports it. */
    static void pageStarted(MainActivity activity, String url) {
        // A null favicon is passed. The bridge's origin checks in later tests follow the URL
        // reported here, not the URL that was loaded.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, url, null);
    }

    static WebCallBridge bridge(MainActivity activity) {
        // Gets the object the activity registered under the JavaScript name Android; the cast
        // fails if another type was registered there.
        return (WebCallBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    /** Runs the main looper until condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, and idles the main looper
        // each round so results posted back from worker threads are delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    static AlertDialog latestDialog() {
        List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
        // Takes the most recently shown dialog. With none shown, get(-1) throws, and a shown
        // dialog that is not an AlertDialog fails the cast.
        return (AlertDialog) shown.get(shown.size() - 1);
    }

    /** Presses a button of the newest dialog, or cancels it (which 0), as a user does. */
    static void answerDialog(int which) {
        AlertDialog dialog = latestDialog();
        // Zero is free to mean cancel because Android's DialogInterface button constants are all
        // negative; cancel runs the cancel listener rather than a button handler.
        if (which == 0) dialog.cancel();
        else dialog.getButton(which).performClick();
        // Idling runs the click and cancel handlers posted to the main looper before the caller
        // checks what they did.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's DownloadManager keeps no media type: this one answers the request's. */
    @Implements(DownloadManager.class)
    public static class MimeTypeDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // Reads the type back from the stored request; String.valueOf turns a missing type
            // into the text "null" instead of returning null.
            return String.valueOf(shadowOf(getRequest(id)).getMimeType());
        }
    }

    @Test
    public void opensTheHomePageBehindTheLoadingScreenUntilThePageIsRendered() {
        MainActivity activity = launch().get();
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertSame(activity, bridge(activity).activity);
        assertEquals(View.VISIBLE, activity.loadingScreen.getVisibility());
        // After 500 ms of looper time the loading content must be at full alpha while the screen
        // still covers the page.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1f, activity.loadingContent.getAlpha(), 0.01f);

        pageStarted(activity, HOME);
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, HOME);
        // The script evaluated after onPageFinished is answered with "true", the page's sign that
        // it rendered. Only then does pageLoaded become true and the screen hide within 300 ms.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(activity.pageLoaded);
        assertEquals(View.GONE, activity.loadingScreen.getVisibility());
    }

    @Test
    public void loadingScreenGoesAfterThreeSecondsWhenThePageNeverAnswers() {
        MainActivity activity = launch().get();
        pageStarted(activity, HOME);
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, HOME);
        // With that script never answered, the screen is still up at 2500 ms and gone by 3100 ms,
        // yet pageLoaded stays false, so the timeout only hides the screen.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, activity.loadingScreen.getVisibility());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.loadingScreen.getVisibility());
        assertFalse(activity.pageLoaded);
    }

    @Test
    public void loadErrorShowsTheErrorViewAndATapLoadsAgain() {
        MainActivity activity = launch().get();
        // A main-frame GET for the home page. The error itself is passed as null.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(HOME); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, request, null);
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        // Two taps must give a single reload, so a tap after the first one does not reload again.
        activity.errorView.performClick();
        activity.errorView.performClick();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // A new page start is what hides the error view again.
        pageStarted(activity, HOME);
        assertEquals(View.GONE, activity.errorView.getVisibility());
    }

    @Test
    public void bridgeServesPagesOfTheHomeOriginOnly() {
        MainActivity activity = launch().get();
        // apply() updates the in-memory preferences at once, so the bridge sees the token without
        // waiting for the disk write.
        activity.prefs.edit().putString("fcm_token", "token-1").apply();
        WebCallBridge bridge = bridge(activity);
        assertEquals("35", bridge.getAppVersion());

        // From a page of another origin, login is ignored and the token reads as an empty string
        // rather than null.
        pageStarted(activity, "https://elsewhere.test/page");
        bridge.onUserLoggedIn("42", "Asha");
        assertFalse(activity.prefs.contains("user_id"));
        assertEquals("", bridge.getFcmToken());

        // A path under HOME counts as the home origin, so the same calls now take effect.
        pageStarted(activity, HOME + "account");
        bridge.onUserLoggedIn("42", "Asha");
        assertEquals("Asha", activity.prefs.getString("user_name", null));
        assertEquals("token-1", bridge.getFcmToken());
        bridge.onUserLoggedOut();
        assertFalse(activity.prefs.contains("user_id"));

        bridge.onUserLoggedIn("42", "Asha");
        // The page's logout button clears the same stored user and also shows a toast.
        bridge.onLogoutButtonClicked();
        assertFalse(activity.prefs.contains("user_id"));
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());

        bridge.openAppSettings();
        // The settings screen is started for a result with request code 1008.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1008, next.requestCode);
    }

    @Test
    public void pageDialogsAnswerThePage() {
        MainActivity activity = launch().get();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // The one-element arrays let the result lambdas write back a value, because captured
        // locals must be effectively final.
        boolean[] answer = new boolean[1];
        // The JsResult's receiver records the boolean the dialog delivers, so the test sees what
        // the page would get.
        JsResult alert = new JsResult(result -> answer[0] = result.getResult());
        chrome.onJsAlert(activity.webView, HOME, "Saved", alert);
        AlertDialog dialog = latestDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer[0]);

        JsResult confirm = new JsResult(result -> answer[0] = result.getResult());
        chrome.onJsConfirm(activity.webView, HOME, "Sure?", confirm);
        // Cancelling a confirm must report cancel to the page, not leave it waiting.
        answerDialog(0);
        assertTrue(shadowOf(confirm).wasCancelled());

        String[] typed = new String[1];
        JsPromptResult prompt = new JsPromptResult(result -> typed[0] = ((JsPromptResult) result).getStringResult());
        chrome.onJsPrompt(activity.webView, HOME, "Name?", "", prompt);
        dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Asha");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Asha", typed[0]);
    }

    /** A page's camera request, answered through the dialog and the Android permission. */
    static MainActivity launchWithoutCamera() {
        // Only POST_NOTIFICATIONS is granted, so the camera permission is missing and the activity
        // has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return launch().get();
    }

    /**
     * Records how the activity answers a page's camera request: granted stays null until grant()
     * runs, and denied stays false until deny() runs.
     */
    static final class CameraRequest extends PermissionRequest {
        String[] granted;
        boolean denied;

        public Uri getOrigin() { return Uri.parse(HOME); }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void pagePermissionIsGrantedAfterTheDialogAndTheAndroidPermission() {
        MainActivity activity = launchWithoutCamera();
        CameraRequest request = new CameraRequest();
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
        // The activity holds the request as pending until both the dialog and the Android
        // permission are answered.
        assertSame(request, activity.pendingPermissionRequest);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Agreeing in the dialog only asks Android for the camera. The page is not granted
        // anything yet.
        assertNull(request.granted);

        // Request code 1011 with GRANTED resolves the pending request: the video-capture resource
        // is granted and the pending field is cleared.
        activity.onRequestPermissionsResult(1011, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, request.granted[0]);
        assertNull(activity.pendingPermissionRequest);
    }

    @Test
    public void pagePermissionIsDeniedWhenTheDialogIsCancelledOrTheAndroidPermissionRefused() {
        MainActivity activity = launchWithoutCamera();
        CameraRequest cancelled = new CameraRequest();
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(cancelled);
        // Cancelling the dialog denies the request at once, without asking Android.
        answerDialog(0);
        assertTrue(cancelled.denied);

        CameraRequest refused = new CameraRequest();
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(refused);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // A refused Android permission denies the page's request and grants nothing.
        activity.onRequestPermissionsResult(1011, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.denied);
        assertNull(refused.granted);
    }

    /**
     * Installs the download manager shadow above, so the intent that opens the file gets the
     * request's media type.
     */
    @Test
    @Config(shadows = MimeTypeDownloadManager.class)
    public void pageDownloadGoesToDownloadManagerAndOpensWhenComplete() {
        MainActivity activity = launch().get();
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(HOME + "files/chart.pdf",
                "agent", "attachment; filename=chart.pdf", "application/pdf", 1000);
        // The activity records each download id it enqueued, and this one is read back to drive
        // the download.
        long id = activity.pendingDownloadIds.iterator().next();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // Marking the request successful lets the completion handler treat the download as
        // finished.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // The completion broadcast carries the id, and idling delivers it to the activity's
        // receiver. The receiver opens the file with ACTION_VIEW on a URI ending in the id, with
        // the request's type, and then forgets the id.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().toString().endsWith("/" + id));
        assertEquals("application/pdf", open.getType());
        assertTrue(activity.pendingDownloadIds.isEmpty());
    }

    @Test
    public void notificationAndAnsweredCallOpenTheirPages() {
        // A notification_url extra makes the launch load that page instead of HOME.
        Intent fromNotification = new Intent(app(), MainActivity.class).putExtra("notification_url", HOME + "results");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, fromNotification).setup();
        assertEquals(HOME + "results", shadowOf(controller.get().webView).getLastLoadedUrl());

        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Posts a notification under 4202, the id of the ringing call notification, so the test
        // can see the answered call clear it.
        notifications.notify(4202, new Notification());
        // newIntent hands the call extras to the running activity, which loads call_url and
        // cancels notification 4202.
        controller.newIntent(new Intent(app(), MainActivity.class)
                .putExtra("call_id", "7").putExtra("call_url", HOME + "call/7"));
        assertEquals(HOME + "call/7", shadowOf(controller.get().webView).getLastLoadedUrl());
        assertNull(shadowOf(notifications).getNotification(4202));
    }

    @Test
    public void tokenIsUploadedOncePerStartPastADeadFirstHost() throws Exception {
        // A stored user id and token, plus a session cookie for HOME, are set before launch, as
        // for a user who is already logged in.
        app().getSharedPreferences("desawarBazarPrefs", Context.MODE_PRIVATE).edit()
                .putString("user_id", "42").putString("fcm_token", "token-42").apply();
        CookieManager.getInstance().setCookie(HOME, "session=abc");
        MainActivity activity = launch().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        pageStarted(activity, HOME);
        client.onPageFinished(activity.webView, HOME);
        // The upload runs off the main thread, so waitFor polls the stub until it holds token-42
        // for user 42.
        waitFor(() -> "token-42".equals(backend.tokens.get("42")));

        // A second finished page in the same start must upload nothing; half a second is left for
        // any extra upload to arrive.
        backend.tokens.clear();
        client.onPageFinished(activity.webView, HOME);
        Thread.sleep(500);
        assertTrue(backend.tokens.isEmpty());
    }

    @Test
    public void postToApiGivesNullWhenNoHostAnswers() {
        MainActivity activity = launch().get();
        // With no host answering this path, postToApi must return null.
        assertNull(activity.postToApi("_unknown", "a=1", "test-key", "1", "x"));
    }
}
