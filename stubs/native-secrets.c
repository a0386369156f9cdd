/* Stand-in for the app's native library "native-secrets" (SecureConfig). Its real values stay hidden;
 * this one hands SecureConfig this machine's settings, the environment variables named below. */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return value ? (*env)->NewStringUTF(env, value) : NULL;
}

#define SETTING(method, variable) \
    JNIEXPORT jstring JNICALL Java_com_app_desawarbazar_SecureConfig_##method(JNIEnv *env, jobject self) { \
        return setting(env, variable); \
    }

SETTING(getApiKey, "DESAWAR_API_KEY")
SETTING(getApiSecret, "DESAWAR_API_SECRET")
SETTING(getApiHosts, "DESAWAR_API_HOSTS")
SETTING(getApiPath, "DESAWAR_API_PATH")
SETTING(getDefaultHome, "DESAWAR_HOME")
