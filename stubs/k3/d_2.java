// Stand-in for library glue that no job of the app reaches: a text-field end icon that ClickActionListener 3 clears (declared members only).
package k3;

import android.widget.EditText;

public abstract class d_2 {
    public EditText i;

    public abstract void q();
}
