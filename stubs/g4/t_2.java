// Stand-in for the push host's message. Its Bundle holds "from", the data entries (strings) and,
// under "notification", the notification payload as a Bundle with "title" and "body".
package g4;

import android.os.Bundle;

import m.k_2;

public class t_2 {
    public final Bundle a;

    public t_2(Bundle a) {
        this.a = a;
    }

    /** The data entries. */
    public Object a() {
        k_2 data = new k_2();
        for (String key : a.keySet()) {
            Object value = a.get(key);
            if (!"from".equals(key) && value instanceof String) data.put(key, (String) value);
        }
        return data;
    }

    /** The notification payload, or null when the message has none. */
    public Payload b() {
        Bundle notification = a.getBundle("notification");
        return notification == null ? null
                : new Payload(notification.getString("title"), notification.getString("body"));
    }

    public static final class Payload {
        public final String a;
        public final String b;

        Payload(String title, String body) {
            this.a = title;
            this.b = body;
        }
    }
}
