/*
 * Sends app events through report, which adds the stored channel to the parameters and hands them
 * to the BeaconReporter instance. When getInstance returns null, the event is only logged at debug
 * level and then dropped. onResume and onPause become page_start and page_end events, each named
 * by the activity's simple class name, and the other lifecycle hooks do nothing.
 */
package analytics;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;

/**
 * App statistics facade. init keeps the channel and the Beacon app key from the config; nothing
 * is reported until register, which the agreement screen calls once the user has agreed. Events
 * then go to Beacon (BeaconReporter) with the channel as a parameter.
 */
public class Analytics {
    private static final Logger logger = Logger.getLogger(Analytics.class);

    private static final Analytics instance = new Analytics();

    private Context context = null;
    private String channel = null;
    private String appKey = null;

    public static Analytics getInstance() {
        return instance;
    }

    public void init(Context context, JSONObject config) {
        // Keeps the application context rather than the caller's, so the singleton holds no
        // Activity.
        this.context = context.getApplicationContext();
        this.channel = config.getString("channelId");
        this.appKey = config.getString("beacon_app_key");
    }

    /**
     * Starts reporting; owner is the screen that asked for it.
     */
    public void register(Object owner) {
        // Reads context and appKey, so init must have run first; otherwise both are still null
        // here.
        BeaconReporter.init(context, appKey, false);
        logger.debug("registered by " + owner.getClass().getSimpleName());
    }

    public void logEvent(Context context, String event) {
        // The context argument is not used; the event goes out with only the channel parameter.
        report(event, new HashMap<>());
    }

    public void reportError(Context context, Throwable error) {
        StringWriter sw = new StringWriter();
        // Printing into a StringWriter gives the whole trace as one string, causes included.
        error.printStackTrace(new PrintWriter(sw));
        Map<String, String> params = new HashMap<>();
        params.put("error", sw.toString());
        report("app_error", params);
    }

    public void reportText(Context context, String text) {
        Map<String, String> params = new HashMap<>();
        params.put("text", text);
        report("app_text", params);
    }

    public void pageStart(Activity activity) {
        Map<String, String> params = new HashMap<>();
        params.put("page", activity.getClass().getSimpleName());
        report("page_start", params);
    }

    public void pageEnd(Activity activity) {
        Map<String, String> params = new HashMap<>();
        params.put("page", activity.getClass().getSimpleName());
        report("page_end", params);
    }

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
        pageStart(activity);
    }

    public void onPause(Activity activity) {
        pageEnd(activity);
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    private void report(String event, Map<String, String> params) {
        logger.debug("event " + event);
        BeaconReporter reporter = BeaconReporter.getInstance();
        if (reporter == null) {
            return;
        }
        // The channel is put last, so it overrides any "channel" key already in params.
        params.put("channel", channel);
        reporter.report2(null, event, params);
    }
}
