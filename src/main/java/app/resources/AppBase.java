/*
 * Lets code outside an activity ask which screen is in front. The lifecycle callbacks registered
 * in onCreate are the only writers of currentActivity.
 */
package app.resources;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Base Application: keeps the most recently resumed activity, cleared when that activity is
 * destroyed.
 */
public class AppBase extends Application {

    private Activity currentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Set on creation as well as on resume, so an activity is known before its first
                // resume.
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the tracked activity clears the field. When a background activity is
                // destroyed, the front one stays set.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
