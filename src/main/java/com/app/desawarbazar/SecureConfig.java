/*
 * Gives access to configuration values returned by native methods in the native-secrets library,
 * which is loaded when the class is first initialised. getInstance creates one shared instance on
 * its first call and returns that same instance afterwards.
 */
package com.app.desawarbazar;

public class SecureConfig {
    
    static {
        System.loadLibrary("native-secrets");
    }
    
    private static SecureConfig instance;
    
    private SecureConfig() {
        // Private constructor for singleton pattern
    }
    
    public static SecureConfig getInstance() {
        if (instance == null) {
            instance = new SecureConfig();
        }
        return instance;
    }
    
    // Native methods for getting secure configuration
    public native String getApiKey();
    public native String getApiSecret();
    public native String getApiHosts();
    public native String getDefaultHome();
    public native String getConfigPublicKey();
    public native String getApiPath();
}
