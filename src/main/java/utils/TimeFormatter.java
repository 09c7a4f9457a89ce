package utils;

/**
 * Formats seconds as "HH:MM:SS.cc" (hundredths), e.g. 3725.5 gives "01:02:05.50". The same text
 * is shown in the UI and passed to ffmpeg and to ASS subtitle files, which all read it.
 */
public class TimeFormatter {

    public static String formatTime(double seconds) {
        long hundredths = Math.round(seconds * 100);
        if (hundredths < 0) {
            hundredths = 0;
        }
        long h = hundredths / 360000;
        long m = hundredths / 6000 % 60;
        long s = hundredths / 100 % 60;
        long c = hundredths % 100;
        return StringUtils.format("%02d:%02d:%02d.%02d", h, m, s, c);
    }
}
