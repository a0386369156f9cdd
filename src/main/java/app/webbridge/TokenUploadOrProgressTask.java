/*
 * Two unrelated tasks share one set of fields, and mode 1 reuses them: appVersion holds the
 * percent, userId and fcmToken hold the downloaded and total MB strings, and payload holds the
 * TextView. Mode 0 signs the token and posts it through MainActivity.postToApi to the
 * '_captureUserAppVersion' action, then logs the response or the failure. Every exception in mode
 * 0 is caught and logged, so an upload error never reaches the caller.
 */
package app.webbridge;

import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.desawarbazar.MainActivity;
import com.app.desawarbazar.SecureConfig;

import java.net.URLEncoder;

// mode 0: uploads the FCM token to the backend together with the session proof.
// mode 1: shows download progress on the progress bar and status text.
public final class TokenUploadOrProgressTask implements Runnable {
    public final int mode;
    public final KeyEvent.Callback target;
    public final String userId;
    public final String fcmToken;
    public final int appVersion;
    public final Object payload;

    // mode 0: FCM token upload.
    public TokenUploadOrProgressTask(MainActivity activity, String userId,
                                     String fcmToken, String sessionProof) {
        this.mode = 0;
        this.target = activity;
        this.userId = userId;
        this.fcmToken = fcmToken;
        // Fixed at 35, the same value that WebCallBridge.getAppVersion gives to the page.
        this.appVersion = 35;
        this.payload = sessionProof;
    }

    // mode 1: download progress; the string fields hold the downloaded and total size in MB.
    public TokenUploadOrProgressTask(ProgressBar progressBar, int progress,
                                     TextView statusText, String downloadedMB, String totalMB) {
        this.mode = 1;
        this.target = progressBar;
        this.appVersion = progress;
        this.payload = statusText;
        this.userId = downloadedMB;
        this.fcmToken = totalMB;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                String sessionProof = (String) payload;
                try {
                    SecureConfig config = SecureConfig.getInstance();
                    String apiKey = config.getApiKey();
                    // Seconds since the epoch; integer division drops the milliseconds, so 1,999
                    // ms becomes "1".
                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                    // The four values are joined in this order with no separator, so reordering
                    // them or adding separators changes the signature.
                    String dataToHash = apiKey + timestamp + userId + fcmToken;
                    String signature = MainActivity.computeSignature(dataToHash);

                    // Each value is URL-encoded as UTF-8; a null userId, token or proof throws,
                    // and the catch below logs it.
                    String postData = "appVersion=" + URLEncoder.encode(String.valueOf(appVersion), "UTF-8")
                            + "&userId=" + URLEncoder.encode(userId, "UTF-8")
                            + "&fcm_token=" + URLEncoder.encode(fcmToken, "UTF-8")
                            + "&session_proof=" + URLEncoder.encode(sessionProof, "UTF-8");

                    // apiKey, timestamp and signature are passed alongside the body; a null answer
                    // is logged as a failure.
                    String response = activity.postToApi("_captureUserAppVersion",
                            postData, apiKey, timestamp, signature);
                    if (response != null) {
                        Log.d("FCM", "Token upload answered: " + response);
                    } else {
                        Log.e("FCM", "Token upload failed on all API hosts");
                    }
                } catch (Exception e) {
                    Log.e("FCM", "Error sending token to backend: " + e.getMessage());
                }
                return;
            }
            default: {
                ProgressBar progressBar = (ProgressBar) target;
                TextView statusText = (TextView) payload;
                progressBar.setProgress(appVersion);
                // With percent 50 and sizes "5.0" and "10.0", this shows "Downloading... 50%
                // (5.0/10.0 MB)".
                statusText.setText("Downloading... " + appVersion + "% (" + userId + "/" + fcmToken + " MB)");
                return;
            }
        }
    }
}
