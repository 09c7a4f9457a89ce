/*
 * Shows a modal colour chooser and reports a single result. The constructor builds the view tree
 * and then fills the preview. Presets, the opacity bar and the buttons all write the shared color
 * field and call refreshPreview, so the preview text keeps matching getHex. OK, Cancel and a
 * dialog cancel all go through answer, which calls the listener once and then dismisses.
 * showPicker builds and shows the dialog in one call, and starts from white when no colour is
 * given.
 */
package com.garrolix.libs.android.common.dialog.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrolix.vcompress.kit.R;

import java.util.Locale;

/**
 * Colour picker: a grid of preset colours, an opacity bar when alpha is wanted, a preview with
 * the hex text, and OK and Cancel. The listener gets the colour as an int and as hex text without
 * '#': AARRGGBB with alpha, RRGGBB without.
 */
public class ColorPickerDialog extends Dialog {

    /**
     * Called once per dialog. confirmed is false for Cancel and for a back press or outside touch,
     * and color and hex then hold the colour as it stood when the dialog closed.
     */
    public interface ColorPickListener {
        void onColorPicked(boolean confirmed, int color, String hex, ColorPickerDialog dialog);
    }

    /**
     * Twenty-four opaque presets, which the six-column grid below lays out as four rows.
     */
    private static final int[] PRESETS = {
            0xFFFFFFFF, 0xFFC0C0C0, 0xFF808080, 0xFF404040, 0xFF000000, 0xFF795548,
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
            0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFFFF0000, 0xFF0000FF
    };

    private final boolean withAlpha;
    private final ColorPickListener listener;
    /**
     * Current colour in ARGB; without alpha its top byte is always 0xFF.
     */
    private int color;
    private TextView preview = null;
    /**
     * Set by the first answer, so that later ones are ignored.
     */
    private boolean answered = false;

    public ColorPickerDialog(Context context, int color, boolean withAlpha, ColorPickListener listener) {
        super(context);
        // Without alpha the input is forced opaque, so the preview and hex never show
        // transparency; for example, 0x00123456 becomes 0xFF123456.
        this.color = withAlpha ? color : (color | 0xFF000000);
        this.withAlpha = withAlpha;
        this.listener = listener;
        setTitle(R.string.color_picker_title);
        // The view must exist before refreshPreview runs, because refreshPreview writes into
        // preview.
        setContentView(buildView(context));
        // A back press or outside touch counts as an answer that was not confirmed.
        setOnCancelListener(d -> answer(false));
        refreshPreview();
    }

    public static ColorPickerDialog showPicker(Context context, boolean withAlpha, ColorPickListener listener) {
        return showPicker(context, Color.WHITE, withAlpha, listener);
    }

    public static ColorPickerDialog showPicker(Context context, int color, boolean withAlpha, ColorPickListener listener) {
        ColorPickerDialog dialog = new ColorPickerDialog(context, color, withAlpha, listener);
        dialog.show();
        return dialog;
    }

    public int getColor() {
        return color;
    }

    /**
     * Example: 0x80FF5722 gives "80FF5722" with alpha and "FF5722" without; Locale.US keeps the
     * hex digits ASCII.
     */
    public String getHex() {
        if (withAlpha) {
            return String.format(Locale.US, "%08X", color);
        }
        return String.format(Locale.US, "%06X", color & 0xFFFFFF);
    }

    private int dp(Context context, int dp) {
        // Converts dp to pixels for this screen's density, truncating the result; 16dp at density
        // 2.5 gives 40.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private View buildView(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 16);
        root.setPadding(pad, pad, pad, pad);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(6);
        int size = dp(context, 36);
        for (int preset : PRESETS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(preset);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(dp(context, 3), dp(context, 3), dp(context, 3), dp(context, 3));
            swatch.setLayoutParams(lp);
            // Example: with color 0x80112233, tapping 0xFFF44336 yields 0x80F44336.
            swatch.setOnClickListener(v -> {
                // A preset keeps the opacity chosen on the bar.
                color = (color & 0xFF000000) | (preset & 0xFFFFFF);
                refreshPreview();
            });
            grid.addView(swatch);
        }
        root.addView(grid);

        if (withAlpha) {
            SeekBar alphaBar = new SeekBar(context);
            alphaBar.setMax(255);
            // Progress is set before the listener is attached, so no callback can run before
            // preview exists.
            alphaBar.setProgress(Color.alpha(color));
            alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0 to 255 becomes the alpha byte; 128 puts 0x80 in the top byte.
                    color = (progress << 24) | (color & 0xFFFFFF);
                    refreshPreview();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            root.addView(alphaBar);
        }

        preview = new TextView(context);
        preview.setGravity(Gravity.CENTER);
        preview.setMinHeight(dp(context, 40));
        root.addView(preview);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(R.string.lib_common_qx);
        cancel.setOnClickListener(v -> answer(false));
        Button ok = new Button(context);
        ok.setText(R.string.lib_common_qd);
        ok.setOnClickListener(v -> answer(true));
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);
        return root;
    }

    private void refreshPreview() {
        preview.setBackgroundColor(color);
        preview.setText("#" + getHex());
        // Dark text on light colours, light text on dark ones.
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        // The weighted sum ignores alpha: white gives 255 and black text, while pure blue gives 29
        // and white text.
        preview.setTextColor(luminance > 128 ? Color.BLACK : Color.WHITE);
    }

    private void answer(boolean confirmed) {
        // Guards against a second call, for example a cancel arriving after a button has already
        // answered, so the listener fires at most once.
        if (answered) {
            return;
        }
        answered = true;
        if (listener != null) {
            listener.onColorPicked(confirmed, color, getHex(), this);
        }
        // The listener runs before dismiss, so the dialog is still showing during the callback.
        dismiss();
    }
}
