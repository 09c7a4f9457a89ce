/*
 * Edits one CropRegion: a pixel rectangle over the first video stream and a start and end time,
 * with no toggles or audio options. initView converts the stored crop into pixel fields once, and
 * nothing rewrites them later, so typed values stay until they are confirmed. Picked times are
 * written into the shared CropRegion at once. The rectangle is written only by onConfirmClick,
 * which both OK and the close icon reach and which then restarts the activity's preview. Delete
 * asks for confirmation and then removes the entry through the activity.
 */
package app.watermark;

import android.app.Dialog;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.dialogs.TimePickerDialog;

import app.transcode.CropRegion;

import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.activity.CWatermarkRemoveActivity;
import com.garrolix.vcompress.kit.R;

import common.ViewUtils2;

import utils.TimeFormatter;

public class WatermarkRemoveDialog extends Dialog {
    private CWatermarkRemoveActivity activity;

    /**
     * Shared with the caller and changed in place; the dialog hands nothing back through a
     * callback.
     */
    private CropRegion watermarkConfig;
    private MediaInfo mediaInfo;

    private EditText et_left = null;
    private EditText et_top = null;
    private EditText et_width = null;
    private EditText et_height = null;

    public WatermarkRemoveDialog(CWatermarkRemoveActivity activity, CropRegion watermarkConfig, MediaInfo mediaInfo) {
        super(activity);
        this.activity = activity;
        this.watermarkConfig = watermarkConfig;
        this.mediaInfo = mediaInfo;
        initView();
    }

    private void initView() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_remove_watermark, null);
        setContentView(contentView);

        // The first entry of getVideos() gives the frame size used here and again in
        // onConfirmClick.
        final MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        RectF cropRect = watermarkConfig.getCrop().getCropRectPercent();

        View ll_kssj = ViewUtils2.findView(contentView, R.id.ll_kssj);
        View ll_jssj = ViewUtils2.findView(contentView, R.id.ll_jssj);
        TextView tv_kssj = ViewUtils2.findView(contentView, R.id.tv_kssj);
        TextView tv_jssj = ViewUtils2.findView(contentView, R.id.tv_jssj);
        TextView tv_title = ViewUtils2.findView(contentView, R.id.tv_title);
        TextView tv_resolution = ViewUtils2.findView(contentView, R.id.tv_resolution);

        et_left = ViewUtils2.findView(contentView, R.id.et_left);
        et_top = ViewUtils2.findView(contentView, R.id.et_top);
        et_width = ViewUtils2.findView(contentView, R.id.et_width);
        et_height = ViewUtils2.findView(contentView, R.id.et_height);


        tv_title.setText(watermarkConfig.getName());
        View btn_ok = ViewUtils2.findView(contentView, R.id.btn_ok);
        View btn_delete = ViewUtils2.findView(contentView, R.id.btn_delete);

        // Closing goes through the same validation and save as OK, so invalid fields keep the
        // dialog open.
        ViewUtils2.findView(contentView, R.id.itv_close).setOnClickListener((v) -> onConfirmClick(v));

        // crop rect is stored in percent of the video size
        int leftVal = (int) (cropRect.left / 100.0 * videoWidth);
        int topVal = (int) (cropRect.top / 100.0 * videoHeight);
        int rightVal = (int) (cropRect.right / 100.0 * videoWidth);
        int bottomVal = (int) (cropRect.bottom / 100.0 * videoHeight);

        tv_resolution.setText(getContext().getString(R.string.spfblsc, videoWidth + "x" + videoHeight,
                TimeFormatter.formatTime(mediaInfo.getDurationSecond())));
        et_left.setText("" + leftVal);
        et_top.setText("" + topVal);
        // The fields show width and height, not right and bottom. On a 1920-wide frame, left 10.5
        // and right 30 give 201 and 576, so the width field shows 375.
        et_width.setText("" + (rightVal - leftVal));
        et_height.setText("" + (bottomVal - topVal));

        ll_kssj.setOnClickListener(v -> onStartTimeClick(tv_kssj, v));
        ll_jssj.setOnClickListener(v -> onEndTimeClick(tv_jssj, v));

        tv_kssj.setText(getContext().getString(R.string.kssjgs, TimeFormatter.formatTime(watermarkConfig.getStartTime())));
        tv_jssj.setText(getContext().getString(R.string.jssjgs, TimeFormatter.formatTime(watermarkConfig.getEndTime())));

        // With cancel and outside touches disabled, the dialog closes only after valid input in
        // onConfirmClick or after a confirmed delete.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        btn_ok.setOnClickListener((v) -> onConfirmClick(v));
        btn_delete.setOnClickListener((v) -> onDeleteClick(v));

        Window d_window = getWindow();
        WindowManager.LayoutParams d_layoutParams = d_window.getAttributes();
        d_layoutParams.gravity = Gravity.CENTER;
        d_layoutParams.width = -1;
        d_window.setAttributes(d_layoutParams);
    }

    private void onStartTimeClick(TextView timeView, View v) {
        pickStartTime(watermarkConfig, timeView);
    }

    private void onEndTimeClick(TextView timeView, View v) {
        pickEndTime(watermarkConfig, timeView);
    }

    private void onDeleteClick(View v) {
        // Only the first button carries an action; the entry is removed before this dialog is
        // dismissed.
        activity.alert(R.string.ts, R.string.qdscm, R.string.qd, (d, w) -> {
            activity.removeItem(watermarkConfig);
            dismiss();
        }, R.string.qx);
    }

    private void onConfirmClick(View v) {
        final MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        Integer leftVal = ViewUtils2.getInteger(et_left, null);
        Integer topVal = ViewUtils2.getInteger(et_top, null);
        Integer widthVal = ViewUtils2.getInteger(et_width, null);
        Integer heightVal = ViewUtils2.getInteger(et_height, null);

        // Checks stop at the first failure with one toast. Left and top may be 0, while width and
        // height must lie between 1 and the frame size.
        if (leftVal == null || leftVal < 0) {
            activity.toastError(R.string.zbjsrcw);
            return;
        }
        if (topVal == null || topVal < 0) {
            activity.toastError(R.string.sbjsrcw);
            return;
        }
        if (widthVal == null || widthVal <= 0 || widthVal > videoWidth) {
            activity.toastError(R.string.kdfwcw);
            return;
        }
        if (heightVal == null || heightVal <= 0 || heightVal > videoHeight) {
            activity.toastError(R.string.gdfwcw);
            return;
        }
        // Each far edge is then checked against the frame. In a 1080-high frame, top 1000 with
        // height 100 reaches 1100 and is refused with the top error below.
        if (leftVal + widthVal > videoWidth) {
            activity.toastError(R.string.zbjsrcw);
            return;
        }
        if (topVal + heightVal > videoHeight) {
            activity.toastError(R.string.sbjsrcw);
            return;
        }

        // The values are stored as fractions of the frame; for example, top 270 in a 1080-high
        // frame gives 0.25. The float factor keeps the division from truncating to 0.
        float left = leftVal * 1.0f / videoWidth;
        float top = topVal * 1.0f / videoHeight;
        float width = widthVal * 1.0f / videoWidth;
        float height = heightVal * 1.0f / videoHeight;

        // Width and height fractions go in the last two places. The preview is restarted only
        // after the rectangle is written.
        watermarkConfig.getCrop().setCropRectPercent(left, top, width, height);
        activity.restartPreview();

        dismiss();
    }

    /**
     * 选择开始时间
     */
    private void pickStartTime(CropRegion config, TextView tv) {
        // The cast applies to getStartTime() before the division, so the fraction is dropped
        // first. For example, 3725.5 s splits into 1 h, 2 min, 5 s and 500 ms.
        int h = (int) config.getStartTime() / 3600;
        int m = (int) (config.getStartTime() % 3600) / 60;
        int s = (int) (config.getStartTime() % 60);
        int mi = (int) (config.getStartTime() * 1000 % 1000);

        // The picker starts at the stored start time. Its listener runs on confirm and compares
        // against the end time current at that moment.
        TimePickerDialog.showTimePicker(activity, h, m, s, mi, new TimePickerDialog.TimeListener() {
            @Override
            public void onConfirm(int hour, int minute, int second, int millisecond) {
                double startTime = (double) hour * 3600 + (double) minute * 60 + (double) second + (double) millisecond / 1000;
                // A start at or after the end is refused, and the config and label stay as they
                // were.
                if (startTime >= config.getEndTime()) {
                    activity.toastError(R.string.kssjbxxyjssj);
                    return;
                }
                config.setStartTime(startTime);
                tv.setText(activity.getString(R.string.kssjgs, TimeFormatter.formatTime(config.getStartTime())));
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 选择结束时间
     */
    private void pickEndTime(CropRegion config, TextView tv) {
        // This is the same split as for the start time: 90.25 s gives 0 h, 1 min, 30 s and 250 ms.
        int h = (int) config.getEndTime() / 3600;
        int m = (int) (config.getEndTime() % 3600) / 60;
        int s = (int) (config.getEndTime() % 60);
        int mi = (int) (config.getEndTime() * 1000 % 1000);

        TimePickerDialog.showTimePicker(activity, h, m, s, mi, new TimePickerDialog.TimeListener() {
            @Override
            public void onConfirm(int hour, int minute, int second, int millisecond) {
                // The picked end time must be strictly after the start.
                double endTime = (double) hour * 3600 + (double) minute * 60 + (double) second + (double) millisecond / 1000;
                if (endTime <= config.getStartTime()) {
                    activity.toastError(R.string.jssjbxdykssj);
                    return;
                }
                // The end time is written at once, independent of OK, and the label is rebuilt
                // from the stored value.
                config.setEndTime(endTime);
                tv.setText(activity.getString(R.string.jssjgs, TimeFormatter.formatTime(config.getEndTime())));
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
