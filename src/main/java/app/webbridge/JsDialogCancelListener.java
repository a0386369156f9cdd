/*
 * Every kind ends in cancel(), which answers the page's waiting alert, confirm or prompt as
 * dismissed. Kinds other than 0 and 1 cast the result to JsPromptResult, so they need a prompt
 * result or they throw ClassCastException.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

// Cancels the JavaScript dialog result when its dialog is cancelled; kind 2 holds a prompt result.
public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int which;
    public final JsResult result;

    public JsDialogCancelListener(JsResult result, int which) {
        this.which = which;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (which) {
            case 0: {
                result.cancel();
                break;
            }
            case 1: {
                result.cancel();
                break;
            }
            default: {
                JsPromptResult promptResult = (JsPromptResult) result;
                promptResult.cancel();
            }
        }
    }
}
