/*
 * Robolectric tests for the settings screen that MainActivity's page opens, the app lock, and the
 * update check that the screen's Update button starts. openSettings and askForUpdate both follow
 * one path: launch MainActivity, report the page at HOME as started, call the bridge's
 * openAppSettings, then take the intent MainActivity started for result. openSettings builds
 * SettingsActivity from that intent. askForUpdate instead hands RESULT_OK back to MainActivity
 * while a BackendStub answers the version check. finishDownload then drives the queued
 * DownloadManager request to a final status, and the install tests read what MainActivity starts
 * next.
 */
package com.app.desawarbazar;

import static com.app.desawarbazar.MainActivityTest.HOME;
import static com.app.desawarbazar.MainActivityTest.answerDialog;
import static com.app.desawarbazar.MainActivityTest.app;
import static com.app.desawarbazar.MainActivityTest.bridge;
import static com.app.desawarbazar.MainActivityTest.latestDialog;
import static com.app.desawarbazar.MainActivityTest.launch;
import static com.app.desawarbazar.MainActivityTest.pageStarted;
import static com.app.desawarbazar.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import backend.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

/** The settings screen as the page opens it, the app lock, and the update its button asks for. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndUpdateTest {
    /** Settings opened from the page of a started MainActivity. */
    static SettingsActivity openSettings() {
        MainActivity main = launch().get();
        pageStarted(main, HOME);
        bridge(main).openAppSettings();
        // The settings intent is taken from the started-for-result queue, so SettingsActivity's
        // result goes back to MainActivity; askForUpdate relies on this.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Building from the very intent MainActivity sent means any extras it carries reach
        // SettingsActivity just as they would on a device.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void settingsShowTheVersionSwitchCategoriesShareAndClose() {
        SettingsActivity settings = openSettings();
        // The same version number, 35, appears in two casings. It is also the version that
        // askForUpdate(35) must report as up to date.
        assertEquals("VERSION 35", ((TextView) settings.findViewById(R.id.settings_version_tag)).getText().toString());
        assertEquals("Version 35", ((TextView) settings.findViewById(R.id.version_text)).getText().toString());

        // Clicking the row rather than the switch must leave both the switch and the stored
        // setting off.
        settings.findViewById(R.id.notify_money_row).performClick();
        assertFalse(((SwitchCompat) settings.findViewById(R.id.notify_money_switch)).isChecked());
        assertFalse(SettingsActivity.isNotificationEnabled(app(), "money"));
        // A push in the money category then posts nothing, so the stored choice is read when a
        // push arrives. A second, fresh settings screen shows the switch still off, so the choice
        // was saved and not only shown in the view.
        PushAndCallTest.push("title", "Deposit", "body", "Received", "category", "money");
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
        assertFalse(((SwitchCompat) openSettings().findViewById(R.id.notify_money_switch)).isChecked());

        settings.findViewById(R.id.share_row).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The share intent is wrapped in a chooser, so the text is read from the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(HOME, share.getStringExtra(Intent.EXTRA_TEXT));

        settings.findViewById(R.id.settings_back).performClick();
        assertTrue(settings.isFinishing());
        // Back only finishes the screen. A new screen is opened for Update, which answers
        // RESULT_OK and finishes; askForUpdate feeds that result to MainActivity.
        SettingsActivity updating = openSettings();
        updating.findViewById(R.id.update_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(updating).getResultCode());
        assertTrue(updating.isFinishing());
    }

    @Test
    public void appLockIsTurnedOnOnlyWhenConfirmed() {
        SettingsActivity settings = openSettings();
        SwitchCompat lock = settings.lockSwitch;
        assertTrue(lock.isEnabled());
        // A click on the row does not turn the lock on at once. It only asks, and the positive
        // button both checks the switch and stores the lock as enabled.
        settings.findViewById(R.id.lock_row).performClick();
        assertEquals("Turn on App Lock", shadowOf(latestDialog()).getTitle().toString());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lock.isChecked());
        assertTrue(app.applock.AppLockManager.isLockEnabled(settings));

        // A click on the switch itself flips it off at once, before the dialog. The negative
        // answer must put it back on and leave the stored lock enabled.
        lock.performClick();
        assertFalse(lock.isChecked());
        assertEquals("Turn off App Lock", shadowOf(latestDialog()).getTitle().toString());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(lock.isChecked());
        assertTrue(app.applock.AppLockManager.isLockEnabled(settings));
    }

    @Test
    public void appLockNeedsADeviceThatCanAuthenticate() {
        ShadowBiometricManager biometrics = Shadow.extract(app().getSystemService(BiometricManager.class));
        // Biometric support is turned off before the screen is built, because the switch state and
        // subtitle are read when settings open.
        biometrics.setCanAuthenticate(false);
        SettingsActivity settings = openSettings();
        assertFalse(settings.lockSwitch.isEnabled());
        assertEquals("Set a screen lock in phone settings first",
                ((TextView) settings.findViewById(R.id.lock_subtitle)).getText().toString());
        settings.findViewById(R.id.lock_row).performClick();
        // With the switch disabled, a click on the row opens no dialog at all.
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void lockedAppShowsThePageOnlyAfterTheDeviceCredential() {
        // The lock flag is written straight into the preferences file and key the app reads, so no
        // settings screen is needed.
        app().getSharedPreferences("desawarBazarPrefs", 0).edit().putBoolean("app_lock_enabled", true).apply();
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity unlocked = launch().get();
        View content = unlocked.findViewById(android.R.id.content);
        // Content stays invisible until the device credential screen, started for result, returns
        // RESULT_OK.
        assertEquals(View.INVISIBLE, content.getVisibility());
        ShadowActivity.IntentForResult credential = shadowOf(unlocked).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.intent.getAction());
        shadowOf(unlocked).receiveResult(credential.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, content.getVisibility());

        // A second launch with the same stored flag is refused with RESULT_CANCELED, which must
        // finish the activity.
        MainActivity refused = launch().get();
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
    }

    /** Settings' Update button answered in MainActivity, with a backend that knows latestVersion (0: no backend answers). */
    static MainActivity askForUpdate(int latestVersion) throws Exception {
        MainActivity main = launch().get();
        pageStarted(main, HOME);
        bridge(main).openAppSettings();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // With 0 no backend is started, so the check gets no answer. This returns at once and
        // leaves the caller to wait for the failure toast.
        if (latestVersion == 0) {
            shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
            return main;
        }
        // The app must reach the backend on port 18035 with this key and secret. The APK URL the
        // backend gives is the one finishDownload expects.
        BackendStub backend = new BackendStub(18035, "test-key", "test-secret", latestVersion, HOME + "app.apk").start();
        try {
            shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
            // The check completes asynchronously, so the wait ends on either outcome: a toast (up
            // to date or failed) or a queued download.
            waitFor(() -> ShadowToast.getLatestToast() != null
                    || main.getSystemService(DownloadManager.class).query(new DownloadManager.Query()).getCount() > 0);
        } finally {
            // The server is stopped even if the wait fails, so the port is free for the next test.
            // Only the request has to be queued by then, because the download itself is faked by
            // the shadow.
            backend.stop();
        }
        return main;
    }

    /** Ends the update download with status; its id. */
    static long finishDownload(MainActivity main, int status) throws Exception {
        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        Cursor cursor = downloads.query(new DownloadManager.Query());
        // The first row is taken, so exactly one download is assumed to be queued.
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(HOME + "app.apk", shadowOf(request).getUri().toString());
        // The progress dialog must be showing while the download runs. After the status is set,
        // the wait ends when the first shown dialog, the progress dialog, closes.
        assertTrue(latestDialog().isShowing());
        shadowOf(request).setStatus(status);
        waitFor(() -> !ShadowAlertDialog.getShownDialogs().get(0).isShowing());
        return id;
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity main = askForUpdate(36);
        long id = finishDownload(main, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the download's own URI, which ends in the id returned by
        // finishDownload.
        assertTrue(install.getData().toString().endsWith("/" + id));
    }

    @Test
    public void installWaitsForTheUserToAllowInstallsFromThisApp() throws Exception {
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity main = askForUpdate(36);
        finishDownload(main, DownloadManager.STATUS_SUCCESSFUL);
        // When installs from this app are not allowed, a dialog offers to open system settings
        // instead of installing.
        assertEquals("Open Settings", latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult allow = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.intent.getAction());

        // The permission is granted before the result returns. The result is RESULT_CANCELED, yet
        // the installer still starts, so the app checks the permission again rather than trusting
        // the result code.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(allow.intent, Activity.RESULT_CANCELED, null);
        assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());
    }

    @Test
    public void failedDownloadIsToldAndClosesTheProgress() throws Exception {
        MainActivity main = askForUpdate(36);
        finishDownload(main, DownloadManager.STATUS_FAILED);
        assertEquals("Update download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void currentVersionOrNoAnswerIsToldWithoutDownloading() throws Exception {
        // A latest version equal to the shown 35 means no download. askForUpdate has already
        // waited for this toast.
        askForUpdate(35);
        assertEquals("The app is up to date", ShadowToast.getTextOfLatestToast());
        // Clearing the toast keeps the next wait from being satisfied by the old message.
        ShadowToast.reset();
        MainActivity main = askForUpdate(0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not check for updates", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.getSystemService(DownloadManager.class).query(new DownloadManager.Query()).getCount());
    }
}
