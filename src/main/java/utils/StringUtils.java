package utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * String helpers shared by the whole app. format always uses Locale.US, because its results are
 * also ffmpeg arguments, where a decimal comma would break the script.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * True only when every value is non-empty.
     */
    public static boolean isNotEmpty(CharSequence... values) {
        for (CharSequence s : values) {
            if (isEmpty(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when at least one value is empty.
     */
    public static boolean isAnyEmpty(CharSequence... values) {
        return !isNotEmpty(values);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    /**
     * True only when every value has a non-whitespace character.
     */
    public static boolean isNotBlank(CharSequence... values) {
        for (CharSequence s : values) {
            if (isBlank(s)) {
                return false;
            }
        }
        return true;
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static String formatDate(Date date) {
        return formatDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String formatDate(long time, String pattern) {
        return formatDate(new Date(time), pattern);
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    public static Date parseDate(String text, String pattern) {
        if (isEmpty(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Decodes a URL-encoded text; on an unknown encoding the text is returned as it is.
     */
    public static String urlDecode(String s, String encoding) {
        try {
            return URLDecoder.decode(s, encoding);
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Turns backslashes into slashes and collapses repeated slashes, e.g. "a//b\\c" gives "a/b/c".
     */
    public static String normalize(String path) {
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromBytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
