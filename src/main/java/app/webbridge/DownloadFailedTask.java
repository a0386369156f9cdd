package app.webbridge;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.app.desawarbazar.MainActivity;

// Tells the user the update download failed and closes the progress UI as DownloadCompleteTask does.
public final class DownloadFailedTask implements Runnable {
    public final MainActivity activity;
    public final boolean inlineMode;
    public final View primaryView;
    public final View secondaryView;
    public final AlertDialog progressDialog;

    public DownloadFailedTask(MainActivity activity, boolean inlineMode, View primaryView,
                              View secondaryView, AlertDialog progressDialog) {
        this.activity = activity;
        this.inlineMode = inlineMode;
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, "Update download failed", Toast.LENGTH_LONG).show();
        if (inlineMode) {
            primaryView.setVisibility(View.GONE);
            secondaryView.setVisibility(View.VISIBLE);
        } else {
            progressDialog.dismiss();
        }
    }
}
