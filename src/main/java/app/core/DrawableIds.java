package app.core;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.drawable ids, under the names callers use.
 */
public final class DrawableIds {
	public static final int defaultAvatar = R.drawable.default_avatar;
	public static final int defaultGoodsImage = R.drawable.default_goods_image;
	public static final int goods_placeholder = R.drawable.goods_placeholder;
	public static final int iconAlipay = R.drawable.icon_alipay;
	public static final int iconGooglePlay = R.drawable.icon_google_play;
	public static final int iconWechat = R.drawable.icon_wechat;
}
