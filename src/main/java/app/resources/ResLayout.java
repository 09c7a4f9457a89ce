/*
 * Collects the layout ids that callers inflate, each read from R.layout.
 */
package app.resources;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.layout ids, under the names callers use.
 */
public final class ResLayout {
	public static final int activity_image_viewer = R.layout.activity_image_viewer;
	public static final int activity_web_file_server = R.layout.activity_web_file_server;
	public static final int activity_web_view = R.layout.activity_web_view;
	/**
	 * inputDialog, selectionDialog and timePickerDialog use camel case, while their layouts are
	 * named input_dialog, selection_dialog and time_picker_dialog.
	 */
	public static final int inputDialog = R.layout.input_dialog;
	public static final int item_image_viewer = R.layout.item_image_viewer;
	public static final int layout_toast = R.layout.layout_toast;
	public static final int selectionDialog = R.layout.selection_dialog;
	public static final int timePickerDialog = R.layout.time_picker_dialog;
}
