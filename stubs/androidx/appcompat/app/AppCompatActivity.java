// Stand-in for the support library's base activity that SettingsActivity extends: a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
