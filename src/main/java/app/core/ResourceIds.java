/*
 * Holds drawable resource ids for other code: two literal ids and two aliases of R.drawable button
 * backgrounds.
 */
package app.core;

import com.garrolix.vcompress.kit.R;

public final class ResourceIds {
	public static final int resIdFirst = 2131230968;

	public static final int resIdSecond = 2131230978;

	public static final int buttonActiveBackground = R.drawable.button_active_background;

	public static final int buttonInactiveBackground = R.drawable.button_inactive_background;
}
