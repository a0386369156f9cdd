// Stand-in for the push host's base service. The push host is not rebuilt: whoever plays it creates
// the service and calls d(token) for a new token and c(message) for a message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import g4.t_2;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void d(String token) {
    }

    public void c(t_2 message) {
    }
}
