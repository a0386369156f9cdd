// Stand-in for the support library's notification builder: the fields the app sets, built by the
// framework's Notification.Builder (the host runs API 31+, which CallStyle needs).
package x;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;

public class u_2 {
    public final Context context;
    public final String channelId;
    /** Fields that callers set directly (icon, when, sound, vibrate, defaults, ...) and flags. */
    public final Notification w = new Notification();
    public int r;
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public PendingIntent h;
    public int k;
    public boolean m;
    public String p;
    public int s;
    public long u;
    public boolean x_3;
    private Object style;

    public u_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        w.when = System.currentTimeMillis();
        w.audioStreamType = -1;
    }

    /** The text as it is to be shown: long texts are cut to 5120 characters. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    /** Sets or clears a Notification.flags bit (2 ongoing, 16 auto-cancel, 128 high priority). */
    public final void c(int flag, boolean on) {
        w.flags = on ? w.flags | flag : w.flags & ~flag;
    }

    public final void e(Object style) {
        this.style = style;
    }

    public final Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(w.icon)
                .setColor(r)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setPriority(k)
                .setWhen(w.when)
                .setShowWhen(true)
                .setUsesChronometer(m)
                .setCategory(p)
                .setVisibility(s)
                .setColorized(x_3);
        if (h != null) builder.setFullScreenIntent(h, (w.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
        if (u > 0) builder.setTimeoutAfter(u);
        if (style instanceof s_2) {
            builder.setStyle(new Notification.BigTextStyle().bigText(((s_2) style).b));
        } else if (style instanceof a0_2) {
            a0_2 call = (a0_2) style;
            Person person = new Person.Builder().setName(call.person.a).setIcon(call.person.b)
                    .setUri(call.person.c).setKey(call.person.d).setBot(call.person.e)
                    .setImportant(call.person.f).build();
            builder.setStyle(call.type == 1
                    ? Notification.CallStyle.forIncomingCall(person, call.decline, call.answer)
                    : Notification.CallStyle.forOngoingCall(person, call.hangUp));
        }
        Notification notification = builder.build();
        notification.flags |= w.flags;
        notification.sound = w.sound;
        notification.audioStreamType = w.audioStreamType;
        notification.audioAttributes = w.audioAttributes;
        notification.vibrate = w.vibrate;
        notification.defaults = w.defaults;
        return notification;
    }
}
