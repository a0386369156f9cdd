/*
 * Final step of a successful download, posted to the UI thread by DownloadProgressPoller once the
 * status reads STATUS_SUCCESSFUL. It fills the bar to 100. It then either starts the install
 * through MainActivity.installUpdate or, when the app may not install packages, shows a dialog
 * whose positive button hands the activity to an OpenSettingsListener. In that second case no
 * install is started here. The progress UI is closed in both cases.
 */
package app.webbridge;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.desawarbazar.MainActivity;

// Shows the completed download, then installs the update or asks for the install permission first.
public final class DownloadCompleteTask implements Runnable {
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final boolean inlineMode;
    public final View primaryView;
    public final View secondaryView;
    public final AlertDialog progressDialog;

    public DownloadCompleteTask(MainActivity activity, ProgressBar progressBar, TextView statusText,
                                boolean inlineMode, View primaryView, View secondaryView,
                                AlertDialog progressDialog) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.inlineMode = inlineMode;
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        progressBar.setProgress(100);
        statusText.setText("Download complete! Installing...");

        // Only API 26 and later have the per-app install permission, so older versions go straight
        // to installUpdate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Permission Required")
                    .setMessage("To install the update, please allow app installation from this source. " +
                            "You only need to do this once.")
                    .setPositiveButton("Open Settings", new OpenSettingsListener(1, activity))
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            activity.installUpdate();
        }

        // inlineMode decides which UI was used. True swaps primaryView for secondaryView, false
        // dismisses progressDialog, and the fields of the other mode are not touched.
        if (inlineMode) {
            primaryView.setVisibility(View.GONE);
            secondaryView.setVisibility(View.VISIBLE);
        } else {
            progressDialog.dismiss();
        }
    }
}
