/*
 * Shows one numeric field prefilled with the given degree and passes a new positive integer to
 * DegreeCallback when OK is pressed. The constructor builds the view at once, so the dialog is
 * ready to show once created. Back-press and outside touches are disabled, so only the close icon
 * or a valid OK dismisses it.
 */
package app.watermark;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.garrolix.vcompress.activity.CBaseActivity;
import com.garrolix.vcompress.kit.R;

import common.ViewUtils2;

public class CustomDegreeDialog extends Dialog {
    private CBaseActivity activity;

    private int degree = 0;
    private EditText et_degree = null;

    private DegreeCallback callback;

    public CustomDegreeDialog(CBaseActivity activity, int degree, DegreeCallback callback) {
        super(activity);
        this.activity = activity;
        this.degree = degree;
        this.callback = callback;
        initView();
    }

    private void initView() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_custom_degree, null);
        setContentView(contentView);

        et_degree = ViewUtils2.findView(contentView, R.id.et_degree);
        View btn_ok = ViewUtils2.findView(contentView, R.id.btn_ok);

        ViewUtils2.findView(contentView, R.id.itv_close).setOnClickListener((v) -> onCloseClick(v));

        et_degree.setText("" + degree);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        btn_ok.setOnClickListener((v) -> onConfirmClick(v));

        Window d_window = getWindow();
        WindowManager.LayoutParams d_layoutParams = d_window.getAttributes();
        d_layoutParams.gravity = Gravity.CENTER;
        // -1 is MATCH_PARENT, so the window spans the full width while staying centered.
        d_layoutParams.width = -1;
        d_window.setAttributes(d_layoutParams);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onConfirmClick(View v) {
        // A blank or non-numeric entry comes back as the null default passed here. Null, 0 and
        // negatives all show the same error toast and leave the dialog open for another try.
        Integer degree = ViewUtils2.getInteger(et_degree, null);
        if (degree == null || degree <= 0) {
            activity.toastError(R.string.jdbxdyl);
            return;
        }
        // The callback is optional; without one, OK only validates and closes.
        if (callback != null)
            callback.onDegreeSelected(degree);
        dismiss();
    }

    public interface DegreeCallback {
        void onDegreeSelected(int degree);
    }
}
