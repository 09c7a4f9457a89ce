package app.resources;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.dimen ids, under the names callers use.
 */
public final class ResDimen {
	public static final int loadingSize = R.dimen.loadingSize;
	public static final int loadingTextSize = R.dimen.loadingTextSize;
	public static final int toast_size = R.dimen.toast_size;
}
