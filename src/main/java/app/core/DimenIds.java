/*
 * Maps each dimension name that callers use to its id in the generated R.dimen class, under the
 * resource's own name. The values are ids, which are resolved to pixels through Resources.
 */
package app.core;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.dimen ids, under the names callers use.
 */
public final class DimenIds {
	public static final int avatarSize = R.dimen.avatarSize;
	public static final int divider_height = R.dimen.divider_height;
	public static final int donate_image_size = R.dimen.donate_image_size;
	public static final int gridSpacing = R.dimen.gridSpacing;
	public static final int menuCornerRadius = R.dimen.menuCornerRadius;
	public static final int planIconSize = R.dimen.planIconSize;
	public static final int planSpacing = R.dimen.planSpacing;
}
