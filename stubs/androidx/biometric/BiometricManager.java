// Stand-in for the support library's BiometricManager: hands on to the framework's (API 30+).
package androidx.biometric;

import android.content.Context;

public class BiometricManager {
    private final android.hardware.biometrics.BiometricManager framework;

    private BiometricManager(android.hardware.biometrics.BiometricManager framework) {
        this.framework = framework;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context.getSystemService(android.hardware.biometrics.BiometricManager.class));
    }

    /** 0 when the device can authenticate with the given authenticators. */
    public int canAuthenticate(int authenticators) {
        return framework.canAuthenticate(authenticators);
    }
}
