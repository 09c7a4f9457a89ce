package v5;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {
    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>，。！？、；：（）【】]+",
            Pattern.CASE_INSENSITIVE);

    /**
     * The first http(s) link in a shared text, e.g. "Look at this https://a.b/c !" gives
     * "https://a.b/c"; null when the text has none.
     */
    public static String extract(String text) {
        Matcher m = URL.matcher(text);
        return m.find() ? m.group() : null;
    }
}
