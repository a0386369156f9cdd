// Stand-in for the support library's call style: type 1 incoming (decline, answer), 2 ongoing (hang up).
package x;

import android.app.PendingIntent;

public class a0_2 {
    final int type;
    final s0_2 person;
    final PendingIntent hangUp;
    final PendingIntent decline;
    final PendingIntent answer;

    public a0_2(int type, s0_2 person, PendingIntent hangUp, PendingIntent decline, PendingIntent answer) {
        this.type = type;
        this.person = person;
        this.hangUp = hangUp;
        this.decline = decline;
        this.answer = answer;
    }
}
