// Stand-in for the support library's base activity that SettingsActivity extends: a plain Activity.
package d;

import android.app.Activity;

public class l_2 extends Activity {
}
