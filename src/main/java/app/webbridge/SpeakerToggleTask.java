package app.webbridge;

import android.content.Context;
import android.media.AudioManager;

import com.app.desawarbazar.MainActivity;

// kind 1: turns the speakerphone on or off for the call.
public final class SpeakerToggleTask implements Runnable {
    public final MainActivity activity;
    public final boolean on;
    public final int kind;

    public SpeakerToggleTask(MainActivity activity, boolean on, int kind) {
        this.activity = activity;
        this.on = on;
        this.kind = kind;
    }

    @Override
    public final void run() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) audioManager.setSpeakerphoneOn(on);
    }
}
