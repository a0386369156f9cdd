// Stand-in for the compat helper that puts a service in the foreground with its service type (API 29+).
package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class g0_2 {
    public static void r(Service service, Notification notification) {
        service.startForeground(4201, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    }
}
