package app.system;

import android.content.Context;

public abstract class SystemServices {
    public static Object getNotificationService(Context context) {
        return context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
