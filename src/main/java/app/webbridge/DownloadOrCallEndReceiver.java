/*
 * The mode fixed at construction decides how each broadcast is read, and the intent's action is
 * never checked. Mode 0 opens a finished download that MainActivity tracks in pendingDownloadIds.
 * Other modes end the web call, or only stop CallService, depending on MainActivity.callActive.
 */
package app.webbridge;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.app.desawarbazar.CallService;
import com.app.desawarbazar.MainActivity;

// Runtime-registered receiver for one of two independent events: DownloadManager completion (mode 0)
// or the end of a call (any other mode).
public final class DownloadOrCallEndReceiver extends BroadcastReceiver {
    public final int mode;
    public final MainActivity activity;

    public DownloadOrCallEndReceiver(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0: {
                // A broadcast without the id extra yields -1; only ids found in pendingDownloadIds
                // are acted on.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Removing the id means a repeated broadcast for the same download does nothing,
                // and ids not in the collection are ignored.
                if (activity.pendingDownloadIds.remove(id)) {
                    DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    // A missing DownloadManager and a download with no stored file both give a
                    // null uri and the failure toast.
                    Uri uri = downloadManager != null ? downloadManager.getUriForDownloadedFile(id) : null;
                    if (uri == null) {
                        Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
                    } else {
                        // The read grant lets the viewing app open the content uri returned by
                        // DownloadManager.
                        Intent open = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, downloadManager.getMimeTypeForDownloadedFile(id))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // When no installed app handles the MIME type, the file stays where it was
                        // saved and the user is told so.
                        try {
                            activity.startActivity(open);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, "Saved in Downloads", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default: {
                // With no call active only the service is stopped. Otherwise the page gets the
                // 'desawar:endcall' event and the activity marks the call ended.
                if (!activity.callActive) {
                    activity.stopService(new Intent(activity, CallService.class));
                } else {
                    activity.webView.evaluateJavascript("window.dispatchEvent(new Event('desawar:endcall'))", null);
                    activity.setCallActive(false);
                }
            }
        }
    }
}
