/*
 * Gives code outside the kit one place to reach the view ids it looks up. Each constant is read
 * from R.id when ResId is initialized.
 */
package app.resources;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.id ids, under the names callers use.
 */
public final class ResId {
	/**
	 * Every alias in ResId has the same name as its resource id. If a view id is renamed in a
	 * layout, compilation fails on the matching line here rather than in the callers.
	 */
	public static final int address_text = R.id.address_text;
	public static final int bottom_layout = R.id.bottom_layout;
	public static final int cancel = R.id.cancel;
	public static final int clear = R.id.clear;
	public static final int confirm = R.id.confirm;
	public static final int content_layout = R.id.content_layout;
	/**
	 * Hour, minute and second each have a wheel id and a label id. Millis has a wheel id only.
	 */
	public static final int hourLabel = R.id.hourLabel;
	public static final int hourWheel = R.id.hourWheel;
	public static final int icon_text = R.id.icon_text;
	public static final int input = R.id.input;
	public static final int loading_icon = R.id.loading_icon;
	public static final int message_text = R.id.message_text;
	public static final int millisWheel = R.id.millisWheel;
	public static final int minuteLabel = R.id.minuteLabel;
	public static final int minuteWheel = R.id.minuteWheel;
	public static final int progress_bar = R.id.progress_bar;
	public static final int root_layout = R.id.root_layout;
	public static final int scale_image_view = R.id.scale_image_view;
	public static final int secondLabel = R.id.secondLabel;
	public static final int secondWheel = R.id.secondWheel;
	public static final int start_button = R.id.start_button;
	public static final int status_icon = R.id.status_icon;
	public static final int stop_button = R.id.stop_button;
	public static final int title = R.id.title;
	public static final int title_text = R.id.title_text;
	public static final int toolbar = R.id.toolbar;
	public static final int top_layout = R.id.top_layout;
	public static final int view_pager = R.id.view_pager;
	public static final int web_view = R.id.web_view;
	public static final int wheel = R.id.wheel;
}
