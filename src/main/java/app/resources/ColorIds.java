/*
 * Integer identifier constants held as literals, plus dialogTheme, which instead copies
 * R.style.dialogTheme.
 */
package app.resources;

import com.garrolix.vcompress.kit.R;

/**
 * 应用中的资源标识
 */
public final class ColorIds
{
    public static final int colorA = 2131820836;

    public static final int colorB = 2131820837;

    public static final int colorC = 2131820839;

    public static final int colorD = 2131820843;

	public static final int dialogTheme = R.style.dialogTheme;
}
