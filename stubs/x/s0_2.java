// Stand-in for the support library's Person: the caller shown in a call-style notification.
package x;

import android.graphics.drawable.Icon;

public class s0_2 {
    public CharSequence a;
    public Icon b;
    public String c;
    public String d;
    public boolean e;
    public boolean f;
}
