package app.session;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import analytics.Analytics;

/**
 * Counts usage sessions: a new session starts at start and whenever a screen opens after more
 * than session_timeout ms (config, default 30000) without one; each start is logged as the
 * "session_start" event.
 */
public class SessionTracker {
    private static final SessionTracker instance = new SessionTracker();

    private Context context = null;
    private long timeout = 30000L;
    private long lastActive = 0;

    public static SessionTracker getInstance() {
        return instance;
    }

    public synchronized void start(Context context, JSONObject config) {
        this.context = context.getApplicationContext();
        if (config.containsKey("session_timeout")) {
            timeout = config.getLongValue("session_timeout");
        }
        newSession();
    }

    public synchronized void track(Activity activity) {
        if (System.currentTimeMillis() - lastActive > timeout) {
            newSession();
        }
        lastActive = System.currentTimeMillis();
    }

    private void newSession() {
        lastActive = System.currentTimeMillis();
        Analytics.getInstance().logEvent(context, "session_start");
    }
}
