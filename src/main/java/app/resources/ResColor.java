package app.resources;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.color ids, under the names callers use.
 */
public final class ResColor {
	public static final int error_text = R.color.error_text;
	public static final int highlight = R.color.highlight;
	public static final int icon_inactive = R.color.icon_inactive;
	public static final int loadingBackground = R.color.loadingBackground;
	public static final int snackbar_background = R.color.snackbar_background;
	public static final int snackbar_text = R.color.snackbar_text;
}
