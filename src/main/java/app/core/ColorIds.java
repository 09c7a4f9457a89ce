/*
 * Maps each color name that callers use to its id in the generated R.color class. Every field
 * copies one id under the resource's own name, in camelCase or snake_case as it stands.
 */
package app.core;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.color ids, under the names callers use.
 */
public final class ColorIds {
	/**
	 * These are resource ids, not color values; resolve them through the context's resources
	 * before drawing.
	 */
	public static final int accentColor = R.color.accentColor;
	public static final int divider = R.color.divider;
	public static final int donate_selected_background = R.color.donate_selected_background;
	public static final int donate_text_normal = R.color.donate_text_normal;
	public static final int donate_text_selected = R.color.donate_text_selected;
	public static final int increaseColor = R.color.increaseColor;
	public static final int menuDivider = R.color.menuDivider;
	public static final int pay_item_normal = R.color.pay_item_normal;
	public static final int pay_item_selected = R.color.pay_item_selected;
	public static final int payed = R.color.payed;
	public static final int scoreMallHighlight = R.color.scoreMallHighlight;
	public static final int selected = R.color.selected;
	public static final int textNormal = R.color.textNormal;
	public static final int text_highlight = R.color.text_highlight;
	public static final int text_secondary = R.color.text_secondary;
	public static final int text_warning = R.color.text_warning;
	public static final int vipActive = R.color.vipActive;
	public static final int vipInactive = R.color.vipInactive;
	public static final int warningColor = R.color.warningColor;
}
