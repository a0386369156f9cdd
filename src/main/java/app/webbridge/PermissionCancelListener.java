/*
 * Compares by identity with MainActivity.pendingPermissionRequest, so a request that was already
 * replaced or cleared is left alone. The field is cleared before deny(), so this check cannot
 * match the same request again.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.webkit.PermissionRequest;

import com.app.desawarbazar.MainActivity;

public final class PermissionCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final PermissionRequest request;

    public PermissionCancelListener(MainActivity activity, PermissionRequest request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // A cancelled dialog denies the request if it is still the pending one.
        if (activity.pendingPermissionRequest == request) {
            activity.pendingPermissionRequest = null;
            request.deny();
        }
    }
}
