package strings;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.string ids, under the names callers use.
 */
public final class PayResourceIds {
	public static final int payPendingStringId = R.string.payPendingStringId;
	public static final int paySuccessStringId = R.string.paySuccessStringId;
}
