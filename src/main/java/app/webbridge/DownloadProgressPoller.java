/*
 * Watches one DownloadManager download by id until it reaches a final state, querying every 300 ms
 * and handing every UI change to activity.runOnUiThread. Success posts a DownloadCompleteTask
 * built from the same views. Failure or a vanished row posts onFinished. A running download of
 * known size posts a TokenUploadOrProgressTask in progress mode. run() blocks until one of those
 * final states, so it belongs on a worker thread, not the main thread.
 */
package app.webbridge;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.desawarbazar.MainActivity;

import java.util.Locale;

// Polls DownloadManager and pushes progress (or the final completed/failed transition) to the UI thread.
public final class DownloadProgressPoller implements Runnable {
    public final MainActivity activity;
    public final long downloadId;
    public final DownloadManager downloadManager;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final boolean inlineMode;
    public final View primaryView;
    public final View secondaryView;
    public final AlertDialog progressDialog;
    /**
     * Run for a failed or vanished download; the constructor only accepts a DownloadFailedTask
     * here.
     */
    public final Runnable onFinished;

    public DownloadProgressPoller(MainActivity activity, long downloadId, DownloadManager downloadManager,
                                  ProgressBar progressBar, TextView statusText, boolean inlineMode,
                                  View primaryView, View secondaryView, AlertDialog progressDialog,
                                  DownloadFailedTask onFinished) {
        this.activity = activity;
        this.downloadId = downloadId;
        this.downloadManager = downloadManager;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.inlineMode = inlineMode;
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
        this.progressDialog = progressDialog;
        this.onFinished = onFinished;
    }

    @Override
    public final void run() {
        boolean downloading = true;
        while (downloading) {
            // A fresh query on each pass reads the current row for this id only.
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);

            if (cursor != null && cursor.moveToFirst()) {
                int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int bytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                // If any column is missing, the pass is skipped and polling continues.
                if (statusIdx >= 0 && bytesIdx >= 0 && totalIdx >= 0) {
                    int status = cursor.getInt(statusIdx);
                    long bytesDownloaded = cursor.getLong(bytesIdx);
                    long total = cursor.getLong(totalIdx);

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        activity.runOnUiThread(new DownloadCompleteTask(activity, progressBar,
                                statusText, inlineMode, primaryView, secondaryView, progressDialog));
                        downloading = false;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        activity.runOnUiThread(onFinished);
                        downloading = false;
                    } else if (total > 0) {
                        // Multiplying in long before dividing keeps both precision and range:
                        // 5,242,880 of 10,485,760 bytes gives 524,288,000 / 10,485,760 = 50.
                        int progress = (int) (bytesDownloaded * 100 / total);
                        // Locale.US forces a dot as the decimal mark; 5,242,880 bytes / 1,048,576
                        // gives "5.0".
                        String downloadedMB = String.format(Locale.US, "%.1f", bytesDownloaded / (1024.0 * 1024.0));
                        String totalMB = String.format(Locale.US, "%.1f", total / (1024.0 * 1024.0));
                        activity.runOnUiThread(new TokenUploadOrProgressTask(progressBar, progress, statusText, downloadedMB, totalMB));
                    }
                }
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
                activity.runOnUiThread(onFinished);
                downloading = false;
            }

            if (downloading) {
                try {
                    // Interrupts are swallowed, so only success, failure or a vanished row ends
                    // the loop.
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
