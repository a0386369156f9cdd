/*
 * The kind set at construction decides the answer, and the clicked button id is ignored.
 * Confirming makes a waiting JavaScript confirm() return true, and cancelling makes it return
 * false.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

// Button handler for a JavaScript dialog: kind 1 cancels the result, every other kind confirms it.
public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int which) {
        this.which = which;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        switch (which) {
            case 0: {
                result.confirm();
                break;
            }
            case 1: {
                result.cancel();
                break;
            }
            default: {
                result.confirm();
            }
        }
    }
}
