/*
 * Shows width and height fields prefilled with the given size, plus a line built from the maximum
 * size, and passes a validated pair to ResolutionCallback on OK. maxWidth and maxHeight only feed
 * that line; onConfirmClick does not compare the entries against them. Back-press and outside
 * touches are disabled, so the close icon or a valid OK are the only ways out.
 */
package app.watermark;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garrolix.vcompress.activity.CBaseActivity;
import com.garrolix.vcompress.kit.R;

import common.ViewUtils2;

public class CustomResolutionDialog extends Dialog {
    private CBaseActivity activity;

    private int width = 0;
    private int height = 0;
    /**
     * The upper limits are used only as format arguments for tv_resolution.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;

    private EditText et_width = null;
    private EditText et_height = null;

    private ResolutionCallback callback;

    public CustomResolutionDialog(CBaseActivity activity, int width, int height, int maxWidth, int maxHeight, ResolutionCallback callback) {
        super(activity);
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.callback = callback;
        initView();
    }

    private void initView() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_custom_resolution, null);
        setContentView(contentView);

        TextView tv_resolution = ViewUtils2.findView(contentView, R.id.tv_resolution);
        et_width = ViewUtils2.findView(contentView, R.id.et_width);
        et_height = ViewUtils2.findView(contentView, R.id.et_height);
        View btn_ok = ViewUtils2.findView(contentView, R.id.btn_ok);

        ViewUtils2.findView(contentView, R.id.itv_close).setOnClickListener((v) -> onCloseClick(v));

        // The string resource receives the two maxima as format arguments, width first, then
        // height.
        tv_resolution.setText(getContext().getString(R.string.spfbl, maxWidth, maxHeight));
        et_width.setText("" + width);
        et_height.setText("" + height);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        btn_ok.setOnClickListener((v) -> onConfirmClick(v));

        Window d_window = getWindow();
        WindowManager.LayoutParams d_layoutParams = d_window.getAttributes();
        d_layoutParams.gravity = Gravity.CENTER;
        d_layoutParams.width = -1;
        d_window.setAttributes(d_layoutParams);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onConfirmClick(View v) {
        Integer width = ViewUtils2.getInteger(et_width, null);
        Integer height = ViewUtils2.getInteger(et_height, null);

        // Checks run in a fixed order and stop at the first failure, so only one toast shows:
        // positive width, positive height, even width, even height.
        if (width == null || width <= 0) {
            activity.toastError(R.string.kdbxdyl);
            return;
        }
        if (height == null || height <= 0) {
            activity.toastError(R.string.gdbxdyl);
            return;
        }
        // dimensions must be even
        if (width % 2 != 0) {
            activity.toastError(R.string.kdbxsos);
            return;
        }
        // For example, 1280 x 721 passes every earlier check and stops here with the height error.
        if (height % 2 != 0) {
            activity.toastError(R.string.gdbxsos);
            return;
        }

        // The optional callback is called only after all four checks pass. The dialog is dismissed
        // even when no callback was given.
        if (callback != null)
            callback.onResolutionSelected(width, height);

        dismiss();
    }

    public interface ResolutionCallback {
        void onResolutionSelected(int width, int height);
    }
}
