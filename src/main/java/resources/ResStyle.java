package resources;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.style ids, under the names callers use.
 */
public final class ResStyle {
	public static final int bottomAnimation = R.style.bottomAnimation;
	public static final int buttonDialog = R.style.buttonDialog;
	public static final int inputDialog = R.style.inputDialog;
	public static final int loadingDialog = R.style.loadingDialog;
}
