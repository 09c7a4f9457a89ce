package core;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.anim ids, under the names callers use.
 */
public final class ResAnim {
	public static final int rotate = R.anim.rotate;
}
