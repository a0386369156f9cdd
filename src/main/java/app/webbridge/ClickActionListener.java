/*
 * Routes a click to one of several targets by the action code fixed at construction, casting
 * target to the type that code expects, so a mismatched pair throws ClassCastException on click.
 * Action 1 flips a switch, and action 0 logs the call id through AuditLog and closes the
 * incoming-call screen without opening MainActivity. Action 3 empties an input field, and any
 * unlisted code flips an input between masked and plain text.
 */
package app.webbridge;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import audit.AuditLog;

import com.app.desawarbazar.IncomingCallActivity;

// One click listener for several unrelated targets, selected by action.
public final class ClickActionListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ClickActionListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 1: {
                SwitchCompat toggle = (SwitchCompat) target;
                toggle.toggle();
                break;
            }
            case 0: {
                IncomingCallActivity activity = (IncomingCallActivity) target;
                AuditLog.record(activity, activity.callId);
                activity.finish();
                break;
            }
            case 2: {
                com.google.android.material.datepicker.m_2 picker = (com.google.android.material.datepicker.m_2) target;
                picker.Q();
                throw null;
            }
            case 3: {
                k3.d_2 picker = (k3.d_2) target;
                // With no input field the click does nothing, and q() is not called.
                if (picker.i == null) return;

                Editable text = picker.i.getText();
                // A null text is skipped, but q() still runs.
                if (text != null) {
                    text.clear();
                }
                picker.q();
                break;
            }
            case 4: {
                k3.k_2 picker = (k3.k_2) target;
                picker.u();
                break;
            }
            default: {
                k3.u_2 picker = (k3.u_2) target;
                if (picker.f == null) return;

                // Saved first because swapping the transformation method can move the cursor; -1
                // means no selection and is not restored.
                int selectionEnd = picker.f.getSelectionEnd();
                // Masked input becomes plain text; any other state, including none, becomes
                // masked.
                if (picker.f != null && picker.f.getTransformationMethod() instanceof PasswordTransformationMethod) {
                    picker.f.setTransformationMethod(null);
                } else {
                    picker.f.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                if (selectionEnd >= 0) {
                    picker.f.setSelection(selectionEnd);
                }
                picker.q();
            }
        }
    }
}
