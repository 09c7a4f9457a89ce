/*
 * Edits one watermark template item in a dialog and hands the result back through a callback.
 * setWatermarkInfo keeps the caller's item and edits a copy, and fillFields pushes that copy into
 * the widgets. Each picker (time, color, font, image file) writes straight into the copy and then
 * calls refreshUi, which redraws labels, colors and previews from it. onSave reads the remaining
 * widgets into the copy and validates it by watermark type, then copies it back into the original
 * item before calling the save callback and dismissing. Image and font file results arrive through
 * onFilesPicked and are routed by pickMode; ads load one second after show.
 */
package app.watermark;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import model.TemplateItem;

import com.garrolix.libs.android.common.dialog.color.ColorPickerDialog;
import com.garrolix.media.FontInfo;
import com.garrolix.vcompress.activity.CBaseActivity;
import com.garrolix.vcompress.kit.R;

import app.dialogs.TimePickerDialog;

import image.ImageLoader;

import java.io.File;

import common.ViewUtils2;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;

import storage.PathUtils;

/**
 * Acts as the listener for both seek bars, so every progress change redraws the whole UI through
 * refreshUi, including changes made by fillFields and resetFields.
 */
public class WatermarkDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    /**
     * Host activity, used for toasts, file picking, posting work to the UI thread, the progress
     * dialog and ads.
     */
    private CBaseActivity activity;

    private ViewGroup bannerContainer = null;
    private ViewGroup areaAdContainer = null;

    private TextView titleView = null;
    private View closeView = null;
    private RadioGroup typeGroup = null;
    private RadioButton textTypeButton = null;
    private RadioButton imageTypeButton = null;

    private RadioGroup posTypeGroup = null;
    private RadioButton typicalPosButton = null;
    private RadioButton customPosButton = null;

    private Spinner xPosSpinner = null;
    private Spinner yPosSpinner = null;

    private EditText xPosEdit = null;
    private EditText yPosEdit = null;

    private TextView alphaLabel = null;
    private AppCompatSeekBar alphaSeekBar = null;

    private TextView rotationLabel = null;
    private AppCompatSeekBar rotationSeekBar = null;

    private ViewGroup textLayout = null;
    private EditText textEdit = null;
    private TextView fontFileView = null;
    private EditText fontSizeEdit = null;
    private TextView textColorView = null;
    private TextView borderColorView = null;
    private TextView bgColorView = null;

    private ViewGroup imageLayout = null;
    private ViewGroup imagePathLayout = null;
    private ImageView imagePathView = null;

    private TextView startTimeView = null;
    private TextView endTimeView = null;

    private View saveButton = null;

    /**
     * The caller's item; only onSave writes to it, through copyFrom, so cancelling or closing
     * leaves it untouched.
     */
    private TemplateItem originalInfo = null;
    /**
     * Working copy that every picker and onSave edit. It is null until setWatermarkInfo runs;
     * while it is null, refreshUi hides the save button and most handlers return early.
     */
    private TemplateItem watermarkInfo = null;
    private int pickMode = 0;//1-图片
    private WatermarkCallback saveCallback = null;
    private WatermarkCallback cancelCallback = null;

    /**
     * Created lazily on the first font click and then reused, so its listener is set only once.
     */
    private FontPickerDialog imagePickerDialog = null;

    public WatermarkDialog(CBaseActivity context) {
        super(context);
        activity = context;
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_watermark);

        bannerContainer = findViewById(R.id.ll_ad);
        areaAdContainer = findViewById(R.id.ll_area_ad);

        titleView = findViewById(R.id.tv_title);
        closeView = findViewById(R.id.itv_close);
        typeGroup = findViewById(R.id.rg_type);
        textTypeButton = findViewById(R.id.rb_type_text);
        imageTypeButton = findViewById(R.id.rb_type_image);

        posTypeGroup = findViewById(R.id.rg_pos_type);
        typicalPosButton = findViewById(R.id.rb_pos_typical);
        customPosButton = findViewById(R.id.rb_pos_custom);

        xPosSpinner = findViewById(R.id.sp_x_pos);
        yPosSpinner = findViewById(R.id.sp_y_pos);

        xPosEdit = findViewById(R.id.et_x_pos);
        yPosEdit = findViewById(R.id.et_y_pos);

        alphaLabel = findViewById(R.id.tv_alpha);
        alphaSeekBar = findViewById(R.id.acsb_alpha);

        rotationLabel = findViewById(R.id.tv_rotation);
        rotationSeekBar = findViewById(R.id.acsb_rotation);

        textLayout = findViewById(R.id.ll_text);
        textEdit = findViewById(R.id.et_text);
        fontSizeEdit = findViewById(R.id.et_font_size);
        fontFileView = findViewById(R.id.tv_font_file);
        textColorView = findViewById(R.id.tv_text_color);
        borderColorView = findViewById(R.id.tv_border_color);

        bgColorView = findViewById(R.id.tv_bg_color);

        imageLayout = findViewById(R.id.ll_image);
        imagePathLayout = findViewById(R.id.rl_image_path);
        imagePathView = findViewById(R.id.iv_image_path);

        startTimeView = findViewById(R.id.tv_kssj);
        endTimeView = findViewById(R.id.tv_jssj);

        saveButton = findViewById(R.id.btn_save);

        typeGroup.setOnCheckedChangeListener(this::onTypeChanged);
        posTypeGroup.setOnCheckedChangeListener(this::onPosTypeChanged);

        alphaSeekBar.setOnSeekBarChangeListener(this);

        rotationSeekBar.setOnSeekBarChangeListener(this);

        fontFileView.setOnClickListener(this::onFontClick);
        textColorView.setOnClickListener(this::onTextColorClick);
        borderColorView.setOnClickListener(this::onBorderColorClick);
        bgColorView.setOnClickListener(this::onBgColorClick);
        imagePathLayout.setOnClickListener(this::onImageClick);
        closeView.setOnClickListener(this::onCloseClick);
        startTimeView.setOnClickListener(this::onStartTimeClick);
        endTimeView.setOnClickListener(this::onEndTimeClick);
        saveButton.setOnClickListener(this::onSave);

        // The check listener set above only fires on later changes, so it is called once by hand
        // to sync panel visibility with the initially checked type.
        onTypeChanged(typeGroup, typeGroup.getCheckedRadioButtonId());

        setOnCancelListener(this::onDialogCancel);

        // No item is set yet at construction, so this call hides the save button.
        refreshUi();
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Runs only when the dialog is cancelled, for example by the back key or a touch outside; the
     * close button calls dismiss, which does not trigger this listener.
     */
    private void onDialogCancel(DialogInterface dialog) {
        notifyCancel();
    }

    /**
     * Passes the untouched original item, not the edited copy, to the cancel callback.
     */
    private void notifyCancel() {
        if (cancelCallback != null) {
            cancelCallback.onWatermarkSaved(originalInfo);
        }
    }

    /**
     * Splits the start time in seconds into picker fields. For 3725.5 s: hours = 1, 125 s remain,
     * minutes = 2, seconds = 5, and milliseconds = 3725500 % 1000 = 500.
     */
    private void onStartTimeClick(View view) {
        if (watermarkInfo == null) {
            return;
        }
        int seconds = (int) watermarkInfo.getStartTime();
        int hours = seconds / 3600;
        seconds = seconds % 3600;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        int milliseconds = (int) ((watermarkInfo.getStartTime() * 1000) % 1000);
        TimePickerDialog.showTimePicker(getContext(), hours, minutes, seconds, milliseconds, new TimePickerDialog.TimeListener() {
            @Override
            public void onConfirm(int hours, int minutes, int seconds, int milliseconds) {
                // Rebuilds seconds from the picker fields, so 1 h 2 min 5 s 500 ms gives 3725.5.
                double ss = hours * 3600 + minutes * 60 + seconds + milliseconds / 1000.0;
                if (ss < 0) {
                    activity.toastError(R.string.sjccfw);
                    return;
                }
                // A start equal to the end is accepted. The check is skipped when no end time is
                // set (end ≤ 0).
                if (watermarkInfo.getEndTime() > 0 && ss > watermarkInfo.getEndTime()) {
                    activity.toastSnack(activity.getContentRootView(), R.string.kssjbxxyjssj);
                    return;
                }
                watermarkInfo.setStartTime(ss);
                refreshUi();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * With no end time set (negative), the picker opens at the whole-second part of the start
     * time, so a start of 12.8 s opens at 0:00:12.000.
     */
    private void onEndTimeClick(View view) {
        if (watermarkInfo == null) {
            return;
        }
        double ss = watermarkInfo.getEndTime();
        if (ss < 0) {
            ss = (double) ((int) watermarkInfo.getStartTime());
        }
        int milliseconds = (int) ((ss * 1000) % 1000);
        int t = (int) ss;
        int hours = t / 3600;
        t = t % 3600;
        int minutes = t / 60;
        int seconds = t % 60;
        TimePickerDialog.showTimePicker(getContext(), hours, minutes, seconds, milliseconds, new TimePickerDialog.TimeListener() {
            @Override
            public void onConfirm(int hours, int minutes, int seconds, int milliseconds) {
                double ss = hours * 3600 + minutes * 60 + seconds + milliseconds / 1000.0;
                if (ss < 0) {
                    activity.toastError(R.string.sjccfw);
                    return;
                }
                // End must be strictly later than start: with a start of 10.0, an end of 10.0 is
                // rejected.
                if (ss <= watermarkInfo.getStartTime()) {
                    activity.toastError(R.string.jssjbxdykssj);
                    return;
                }
                watermarkInfo.setEndTime(ss);
                refreshUi();
            }

            @Override
            public void onCancel() {
                // Cancelling the end picker clears the end time to -1, which refreshUi shows as
                // placeholder text instead of a time.
                watermarkInfo.setEndTime(-1);
                refreshUi();
            }
        });
    }

    private void onImageClick(View view) {
        // Marks the next file result as the watermark image, so onFilesPicked does not forward it
        // to the font picker.
        pickMode = 1;
        activity.pickFiles(FileUtils.IMAGE_EXTENSIONS, 1);
    }

    /**
     * Routes a file-pick result. Image results go to handlePickedImages, and any other result goes
     * to the font picker dialog if one exists. pickMode then returns to 0.
     */
    public void onFilesPicked(boolean success, String[] pickedFiles) {
        if (1 == pickMode) {
            handlePickedImages(success, pickedFiles);
        } else {
            if (imagePickerDialog != null) {
                imagePickerDialog.onFilesPicked(success, pickedFiles);
            }
        }
        pickMode = 0;
    }

    /**
     * Ignores failed or empty picks, and results that arrive before an item is set. The copy runs
     * off the UI thread.
     */
    public void handlePickedImages(boolean success, String[] filePaths) {
        if (success && filePaths != null && filePaths.length > 0 && watermarkInfo != null) {
            ThreadUtils.runInBackground(() -> copyImageFile(filePaths));
        }
    }

    /**
     * Copies only the first picked file into the work directory. The new name is the current
     * millisecond time plus FileUtils.getSuffix of the source name, so repeated picks of the same
     * file get separate copies. If the copy fails, the image path stays as it was.
     */
    private void copyImageFile(String[] filePaths) {
        // 复制文件来
        File srcFile = new File(filePaths[0]);
        File dstDir = PathUtils.getWorkDir(activity.getApp());
        String dstFileName = System.currentTimeMillis() + FileUtils.getSuffix(srcFile.getName());
        File dstFile = new File(dstDir.getAbsolutePath() + "/" + dstFileName);
        // Creates the work directory on first use.
        if (!dstFile.getParentFile().exists()) {
            dstFile.getParentFile().mkdirs();
        }
        if (FileUtils.copyFile(srcFile, dstFile)) {
            watermarkInfo.setImagePath(dstFile.getAbsolutePath());
            // This method runs on a background thread, so the redraw is posted to the UI thread.
            activity.runOnSafeUiThread(() -> refreshUi());
        }
        activity.hideProgressDialog();
    }

    /**
     * Shows either the free X/Y number fields or the preset spinners. Any other id leaves
     * visibility unchanged.
     */
    public void onPosTypeChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.rb_pos_custom:
                xPosEdit.setVisibility(View.VISIBLE);
                yPosEdit.setVisibility(View.VISIBLE);
                xPosSpinner.setVisibility(View.GONE);
                yPosSpinner.setVisibility(View.GONE);
                break;
            case R.id.rb_pos_typical:
                xPosEdit.setVisibility(View.GONE);
                yPosEdit.setVisibility(View.GONE);
                xPosSpinner.setVisibility(View.VISIBLE);
                yPosSpinner.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows the text settings panel or the image settings panel for the checked type.
     */
    public void onTypeChanged(RadioGroup radioGroup, int id) {
        switch (id) {
            case R.id.rb_type_image:
                textLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_type_text:
                textLayout.setVisibility(View.VISIBLE);
                imageLayout.setVisibility(View.GONE);
                break;
        }
    }

    public void setSaveCallback(WatermarkCallback watermarkCallback) {
        this.saveCallback = watermarkCallback;
    }

    /**
     * Keeps the caller's item and edits a copy made by the TemplateItem copy constructor. Filling
     * the widgets is posted to the UI thread.
     */
    public void setWatermarkInfo(TemplateItem watermarkInfo) {
        this.originalInfo = watermarkInfo;
        this.watermarkInfo = new TemplateItem(originalInfo);

        activity.runOnSafeUiThread(() -> fillFields());
    }

    private void fillFields() {
        // Runs first so that values from a previously shown item do not remain where the new item
        // leaves a field unset.
        resetFields();

        if (watermarkInfo == null) {
            return;
        }

        // 文本赋值
        textEdit.setText(watermarkInfo.getText());
        fontSizeEdit.setText("" + watermarkInfo.getFontSize());

        // 类型赋值
        switch (watermarkInfo.getType()) {
            // Type 1 checks text and type 2 checks image; any other value keeps the text default
            // set by resetFields.
            case 1:
                textTypeButton.setChecked(true);
                break;
            case 2:
                imageTypeButton.setChecked(true);
                break;
        }

        // X, Y坐标
        xPosEdit.setText("" + watermarkInfo.getX());
        yPosEdit.setText("" + watermarkInfo.getY());

        // 横、纵坐标类型
        switch (watermarkInfo.getPosXType()) {
            // Maps the stored X position type to a spinner index: 0 → 0, 3 → 1, 2 → 2, 4 → 3, and
            // 1 selects the custom fields. onSave applies the reverse mapping.
            case 3:
                typicalPosButton.setChecked(true);
                xPosSpinner.setSelection(1);
                break;
            case 2:
                typicalPosButton.setChecked(true);
                xPosSpinner.setSelection(2);
                break;
            case 4:
                typicalPosButton.setChecked(true);
                xPosSpinner.setSelection(3);
                break;
            case 1:
                customPosButton.setChecked(true);
                break;
            case 0:
                typicalPosButton.setChecked(true);
                xPosSpinner.setSelection(0);
                break;
        }
        // This switch runs after the X switch, so its radio choice wins. For example, X type 1
        // with Y type 0 ends up on typical positions.
        switch (watermarkInfo.getPosYType()) {
            case 5:
                typicalPosButton.setChecked(true);
                yPosSpinner.setSelection(1);
                break;
            case 2:
                typicalPosButton.setChecked(true);
                yPosSpinner.setSelection(2);
                break;
            case 6:
                typicalPosButton.setChecked(true);
                yPosSpinner.setSelection(3);
                break;
            case 1:
                customPosButton.setChecked(true);
                break;
            case 0:
                typicalPosButton.setChecked(true);
                yPosSpinner.setSelection(0);
                break;
        }

        // 透明度、旋转角度
        alphaSeekBar.setProgress((int) (watermarkInfo.getAlpha() * 100));
        rotationSeekBar.setProgress(watermarkInfo.getRotation() % 360);

        refreshUi();
    }

    /**
     * Redraws everything derived from the copy and also normalises the copy. A missing font file
     * clears the font path, and empty text or border colors are written back as 000000 and 999999.
     * An empty background color is left empty and shown with a fixed label.
     */
    private void refreshUi() {
        if (watermarkInfo == null) {
            saveButton.setVisibility(View.GONE);
            return;//没有水印的情况
        }

        titleView.setText(watermarkInfo.getName());
        saveButton.setVisibility(View.VISIBLE);
        // The labels read the seek bars rather than the item, so they show unsaved slider
        // positions, e.g. "(50%)".
        alphaLabel.setText(StringUtils.format("%s (%d%%)", getContext().getString(R.string.tmd), alphaSeekBar.getProgress()));
        rotationLabel.setText(StringUtils.format("%s (%d°)", getContext().getString(R.string.xz2), rotationSeekBar.getProgress()));

        String fontFilePath = watermarkInfo.getFontPath();
        if (!StringUtils.isNotEmpty(fontFilePath) || !new File(fontFilePath).exists()) {
            fontFileView.setText(R.string.mrzt);
            watermarkInfo.setFontPath(null);
        } else {
            File fontFile = new File(watermarkInfo.getFontPath());
            fontFileView.setText(fontFile.getName());
        }

        // 设置字体
        applyTypeface();

        String textColor = watermarkInfo.getTextColor();
        if (StringUtils.isEmpty(textColor)) {
            textColor = "000000";
            watermarkInfo.setTextColor(textColor);
        }
        textColorView.setText(textColor);
        // Color.parseColor needs the "#" prefix and throws if the stored value is not valid hex.
        textColorView.setTextColor(Color.parseColor("#" + textColor));

        String borderColor = watermarkInfo.getBorderColor();
        if (StringUtils.isEmpty(borderColor)) {
            borderColor = "999999";
            watermarkInfo.setBorderColor(borderColor);
        }
        borderColorView.setText(borderColor);
        borderColorView.setTextColor(Color.parseColor("#" + borderColor));

        String bgColor = watermarkInfo.getBgColor();
        if (StringUtils.isEmpty(bgColor)) {
            bgColorView.setText(R.string.tm);
            bgColorView.setTextColor(ContextCompat.getColor(getContext(), R.color.lib_common_text_normal));
        } else {
            bgColorView.setText(bgColor);
            bgColorView.setTextColor(Color.parseColor("#" + bgColor));
        }

        String watermarkImagePath = watermarkInfo.getImagePath();
        // Shows the add icon when no image is set or the file is gone. Unlike the font path, the
        // image path itself is kept.
        if (!StringUtils.isNotEmpty(watermarkImagePath) || !new File(watermarkImagePath).exists()) {
            imagePathView.setImageResource(R.mipmap.c_icon_add);
        } else {
            ImageLoader.load(watermarkImagePath, imagePathView);
        }

        String kssj = TimeFormatter.formatTime(watermarkInfo.getStartTime());
        String jssj = "<" + getContext().getString(R.string.spjw) + ">";
        // An end time of 0 or less shows the placeholder text.
        if (watermarkInfo.getEndTime() > 0) {
            jssj = TimeFormatter.formatTime(watermarkInfo.getEndTime());
        }
        startTimeView.setText(getContext().getString(R.string.kssjgs, kssj));
        endTimeView.setText(getContext().getString(R.string.jssjgs, jssj));
    }

    /**
     * Resets both views to the default typeface, then tries to load the item's font file. Any
     * exception while loading is printed, and the default typeface stays.
     */
    private void applyTypeface() {
        fontFileView.setTypeface(null);
        textEdit.setTypeface(null);

        if (watermarkInfo == null) {
            return;
        }
        try {
            Typeface typeface = Typeface.createFromFile(watermarkInfo.getFontPath());
            fontFileView.setTypeface(typeface);
            textEdit.setTypeface(typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts every widget back to its default without touching the item. The default colors match
     * those refreshUi writes for empty colors.
     */
    private void resetFields() {
        titleView.setText(null);

        textTypeButton.setChecked(true);
        typicalPosButton.setChecked(true);
        xPosSpinner.setSelection(0);
        yPosSpinner.setSelection(0);
        xPosEdit.setText(null);
        yPosEdit.setText(null);

        alphaSeekBar.setProgress(0);
        alphaLabel.setText(getContext().getString(R.string.tmd));
        rotationLabel.setText(getContext().getString(R.string.xz2));
        rotationSeekBar.setProgress(0);

        alphaSeekBar.setProgress(0);

        textEdit.setText(null);

        fontFileView.setText(R.string.mrzt);

        fontSizeEdit.setText(null);
        applyTypeface();

        textColorView.setText("000000");
        textColorView.setTextColor(Color.BLACK);

        borderColorView.setText("999999");
        borderColorView.setTextColor(Color.parseColor("#" + "999999"));

        bgColorView.setText(R.string.tm);
        bgColorView.setTextColor(ContextCompat.getColor(getContext(), R.color.lib_common_text_normal));

        imagePathView.setImageResource(R.mipmap.c_icon_add);
    }

    /**
     * Validation covers only the checked type. The type is written to the copy before the checks,
     * so a failed save changes it on the copy only, never on the original.
     */
    private void onSave(View view) {
        if (watermarkInfo == null) {
            activity.toastInfo(R.string.zwmbqtjygb);
            return;
        }

        String watermarkText = textEdit.getText().toString();
        // null is the fallback here so that a missing size can be rejected by the check below.
        Integer fontSize = ViewUtils2.getInteger(fontSizeEdit, null);

        switch (typeGroup.getCheckedRadioButtonId()) {
            case R.id.rb_type_text:
                watermarkInfo.setType(1);
                if (StringUtils.isEmpty(watermarkText)) {
                    activity.toastError(R.string.sywzbnwk);
                    return;
                }
                if (fontSize == null || fontSize <= 0) {
                    activity.toastError(R.string.ztdxgscw);
                    return;
                }
                if (StringUtils.isEmpty(watermarkInfo.getTextColor())) {
                    activity.toastError(R.string.qxzwzys);
                    return;
                }
                if (StringUtils.isEmpty(watermarkInfo.getBorderColor())) {
                    activity.toastError(R.string.qxzwzmbys);
                    return;
                }
                String fontFilePath = watermarkInfo.getFontPath();
                // An empty font path means the default font and passes. Only a set path whose file
                // is gone is rejected.
                if (StringUtils.isNotEmpty(fontFilePath) && !new File(fontFilePath).exists()) {
                    activity.toastError(R.string.ztwjbczhybsc);
                    return;
                }
                watermarkInfo.setText(watermarkText);
                watermarkInfo.setFontSize(fontSize);
                break;
            case R.id.rb_type_image:
                watermarkInfo.setType(2);
                if (StringUtils.isEmpty(watermarkInfo.getImagePath()) || !new File(watermarkInfo.getImagePath()).exists()) {
                    activity.toastError(R.string.qxxztp);
                    return;
                }
                break;
        }
        // Maps spinner index to stored type: X 0 → 0, 1 → 3, 2 → 2, 3 → 4; Y 0 → 0, 1 → 5, 2 → 2,
        // 3 → 6. These run even when custom positions are checked, and the types are then
        // overwritten with 1 below.
        switch (xPosSpinner.getSelectedItemPosition()) {
            case 1:
                watermarkInfo.setPosXType(3);
                break;
            case 2:
                watermarkInfo.setPosXType(2);
                break;
            case 3:
                watermarkInfo.setPosXType(4);
                break;
            case 0:
                watermarkInfo.setPosXType(0);
                break;
        }
        switch (yPosSpinner.getSelectedItemPosition()) {
            case 1:
                watermarkInfo.setPosYType(5);
                break;
            case 2:
                watermarkInfo.setPosYType(2);
                break;
            case 3:
                watermarkInfo.setPosYType(6);
                break;
            case 0:
                watermarkInfo.setPosYType(0);
                break;
        }
        if (posTypeGroup.getCheckedRadioButtonId() == R.id.rb_pos_custom) {
            watermarkInfo.setPosXType(1);
            watermarkInfo.setPosYType(1);
        }

        // Empty position fields fall back to the given default of 0. Both values are stored even
        // when preset positions are chosen.
        Integer posX = ViewUtils2.getInteger(xPosEdit, 0);
        Integer posY = ViewUtils2.getInteger(yPosEdit, 0);
        // A slider value of 50 becomes alpha 0.5.
        double opacity = alphaSeekBar.getProgress() / 100.0;
        int rotation = rotationSeekBar.getProgress();
        watermarkInfo.setX(posX);
        watermarkInfo.setY(posY);
        watermarkInfo.setAlpha(opacity);
        watermarkInfo.setRotation(rotation);

        // Copies the edited values into the caller's own object, so anyone holding that reference
        // sees the change even without the callback.
        originalInfo.copyFrom(watermarkInfo);

        if (saveCallback != null) {
            saveCallback.onWatermarkSaved(originalInfo);
        }
        dismiss();
    }

    private void onBgColorClick(View view) {
        ColorPickerDialog.showPicker(getContext(), false, (confirmed, index, color, dialog) -> onBgColorPicked(confirmed, index, color, dialog));
    }

    private void onBgColorPicked(boolean confirmed, int index, String color, ColorPickerDialog dialog) {
        if (watermarkInfo == null) {
            return;
        }
        // On confirm, keeps the last six characters of the picked color (e.g. #80FF0000 → FF0000).
        // Cancelling clears the background color, whereas the text and border pickers ignore a
        // cancel.
        watermarkInfo.setBgColor(confirmed ? color.substring(color.length() - 6) : null);
        refreshUi();
    }

    private void onBorderColorClick(View view) {
        ColorPickerDialog.showPicker(getContext(), false, (confirmed, index, color, dialog) -> onBorderColorPicked(confirmed, index, color, dialog));
    }

    private void onBorderColorPicked(boolean confirmed, int index, String color, ColorPickerDialog dialog) {
        if (confirmed && watermarkInfo != null) {
            // Keeps the last six characters of the picked color; a cancelled pick changes nothing.
            watermarkInfo.setBorderColor(color.substring(color.length() - 6));
            refreshUi();
        }
    }

    private void onTextColorClick(View view) {
        ColorPickerDialog.showPicker(getContext(), false, new ColorPickerDialog.ColorPickListener() {
            @Override
            public void onColorPicked(boolean confirmed, int index, String color, ColorPickerDialog dialog) {
                if (confirmed && watermarkInfo != null) {
                    // Keeps the last six characters of the picked color; a cancelled pick changes
                    // nothing.
                    watermarkInfo.setTextColor(color.substring(color.length() - 6));
                    refreshUi();
                }
            }
        });
    }

    private void onFontClick(View view) {
        if (imagePickerDialog == null) {
            imagePickerDialog = new FontPickerDialog(activity);
            // The listener passes the chosen font's file path to onImagePicked.
            imagePickerDialog.setListener((confirmed, fontInfo) -> onImagePicked(confirmed, fontInfo));
        }
        imagePickerDialog.show();
    }

    /**
     * Redraws even when cancelled; refreshUi then drops the path again if that file no longer
     * exists.
     */
    private void onImagePicked(boolean confirmed, FontInfo fontInfo) {
        if (confirmed && watermarkInfo != null) {
            watermarkInfo.setFontPath(fontInfo.getFilePath());
        }
        refreshUi();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also fires for programmatic setProgress calls. Focus is cleared before refreshUi
        // runs.
        textEdit.clearFocus();
        fontSizeEdit.clearFocus();
        xPosEdit.clearFocus();
        yPosEdit.clearFocus();
        refreshUi();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void show() {
        super.show();
        // Ads load one second after the dialog appears, posted through the banner container's
        // view.
        bannerContainer.postDelayed(() -> loadAds(), 1000);
    }

    private void loadAds() {
        activity.showBanner(bannerContainer);
        activity.showAreaAd(areaAdContainer);
    }

    /**
     * Used for both save and cancel. On cancel it receives the unchanged original item.
     */
    public interface WatermarkCallback {
        void onWatermarkSaved(TemplateItem item);
    }
}
