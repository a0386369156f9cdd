package j;

import app.installation.InstallationEntry;
import app.installation.c_2;

// Builder of InstallationEntry: slots a to g in constructor order.
public final class k4_2 {
    public String a;
    public c_2 b;
    public String c;
    public String d;
    public long e;
    public long f;
    public String g;

    // Sets the registration status.
    public final void h(c_2 status) {
        this.b = status;
    }

    public final InstallationEntry f() {
        return new InstallationEntry(a, b, c, d, e, f, g);
    }
}
