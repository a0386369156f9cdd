// Stand-in for library glue that no job of the app reaches: the password toggle that ClickActionListener's default kind calls (declared members only).
package k3;

import android.widget.EditText;

public abstract class u_2 {
    public EditText f;

    public abstract void q();
}
