/*
 * Collects the string ids that callers show, each read from R.string when ResString is
 * initialized.
 */
package app.resources;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.string ids, under the names callers use.
 */
public final class ResString {
	/**
	 * ResString.cancel is a string id (R.string.cancel), while ResId.cancel is a view id
	 * (R.id.cancel). The names match but the values are not interchangeable.
	 */
	public static final int cancel = R.string.cancel;
	public static final int close = R.string.close;
	public static final int error = R.string.error;
	public static final int go_to_settings = R.string.go_to_settings;
	/**
	 * hourUnit, minuteUnit, secondUnit and millisUnit are one unit string per time part, alongside
	 * the matching ResId wheel ids.
	 */
	public static final int hourUnit = R.string.hourUnit;
	/**
	 * The icon_ entries are string resources, not drawables, so they are read as text.
	 */
	public static final int icon_error = R.string.icon_error;
	public static final int icon_info = R.string.icon_info;
	public static final int icon_success = R.string.icon_success;
	public static final int icon_warning = R.string.icon_warning;
	public static final int invalid_params = R.string.invalid_params;
	public static final int loading = R.string.loading;
	public static final int millisUnit = R.string.millisUnit;
	public static final int minuteUnit = R.string.minuteUnit;
	public static final int open_settings_failed = R.string.open_settings_failed;
	public static final int permission_denied_message = R.string.permission_denied_message;
	public static final int permission_denied_title = R.string.permission_denied_title;
	public static final int permission_request_message = R.string.permission_request_message;
	public static final int permission_request_title = R.string.permission_request_title;
	public static final int progressMessage = R.string.progressMessage;
	public static final int secondUnit = R.string.secondUnit;
	public static final int selectionTitle = R.string.selectionTitle;
	public static final int server_start_failed = R.string.server_start_failed;
	public static final int timePickerTitle = R.string.timePickerTitle;
	public static final int web_file_server = R.string.web_file_server;
	public static final int wifi_not_connected = R.string.wifi_not_connected;
}
