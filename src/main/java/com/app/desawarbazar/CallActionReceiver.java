/*
 * Receives the broadcast behind the incoming-call notification's decline button. For that one
 * action it passes the call_id extra to CallNotifier.dismissCall, and any other action is ignored.
 */
package com.app.desawarbazar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.calls.CallNotifier;

/**
 * Handles taps on the incoming-call notification's "Decline" action.
 */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.app.desawarbazar.CALL_DECLINE".equals(intent.getAction())) {
            CallNotifier.dismissCall(context, intent.getStringExtra("call_id"));
        }
    }
}
