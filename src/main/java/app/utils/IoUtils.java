package app.utils;

import java.io.Closeable;

public class IoUtils {

    /**
     * Closes c if it is not null, ignoring any error from close.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
