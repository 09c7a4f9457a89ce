package utils;

/**
 * Colour values in the form ffmpeg filters accept.
 */
public class ColorUtils {

    /**
     * The RGB part of an ARGB colour as "0xRRGGBB", e.g. 0xFFFF8000 gives "0xFF8000".
     */
    public static String toHex(int color) {
        return StringUtils.format("0x%06X", color & 0xFFFFFF);
    }
}
