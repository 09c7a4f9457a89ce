package logging;

import android.util.Log;

import java.util.Locale;

/**
 * Thin wrapper over android.util.Log with a fixed tag per logger (the class's simple name).
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    /**
     * One-off debug line under the given tag; the message is a format string when args are given.
     */
    public static void d(String tag, String format, Object... args) {
        Log.d(tag, args.length == 0 ? format : String.format(Locale.US, format, args));
    }
}
