package app.boot;

import android.content.Context;

/**
 * Called from Application.attachBaseContext, where a multidex installer would load the apk's
 * secondary dex files. Every runtime this app supports (ART, Android 5.0 and later, and the JVM
 * under Robolectric) loads all of the apk's classes itself, so there is nothing left to install.
 */
public class ContextInstaller {

    public static void install(Context context) {
    }
}
