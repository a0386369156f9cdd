package app.webbridge;

// Kinds 0 and 1 end the active call; any other kind does nothing.
public final class CleanupTask implements Runnable {
    public final int kind;

    public CleanupTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kind 0 comes from the delayed step in EndCallReceiver and kind 1 from endCall re-posting
        // itself to the main thread.
        switch (kind) {
            case 0:
                WebCallState.endCall();
                return;
            case 1:
                WebCallState.endCall();
                return;
            default:
                return;
        }
    }
}
