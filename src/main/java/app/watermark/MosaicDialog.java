/*
 * Lets the user edit one CropParams entry: a pixel rectangle over the first video stream, video
 * and audio toggles, an audio mode and a start and end time. Toggles and the audio radio group
 * write into the CropParams at once and then call refreshViews, which rebuilds the pixel fields
 * from the stored crop; picked times are also stored at once. onConfirmClick, reached from both OK
 * and the close icon, validates the pixel fields, converts them to fractions of the video size,
 * stores them and asks the activity to restart its preview. Delete asks for confirmation and then
 * removes the entry through the activity.
 */
package app.watermark;

import android.app.Dialog;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.dialogs.TimePickerDialog;

import app.transcode.CropParams;

import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.activity.CMosaicActivity;
import com.garrolix.vcompress.kit.R;

import common.ViewUtils2;

import utils.TimeFormatter;

/**
 * Edits one CropParams in place: the crop rectangle, the two boxes bound to setVideoEnabled and
 * setAudioEnabled, the audio mode, and the start and end times in seconds.
 */
public class MosaicDialog extends Dialog {
    /**
     * Typed as CMosaicActivity because the dialog calls its removeItem and restartPreview.
     */
    private CMosaicActivity activity;

    /**
     * Shared with the caller and changed in place, so every setter call here reaches the activity
     * without any result callback.
     */
    private CropParams mosaicConfig;
    /**
     * Its first video entry supplies the pixel size used to convert between the fields and the
     * stored crop, and its duration is shown in the header.
     */
    private MediaInfo mediaInfo;

    private AppCompatCheckBox accb_video = null;
    private AppCompatCheckBox accb_audio = null;
    private RadioGroup rg_audio = null;
    private RadioButton rb_audio_remove = null;
    private RadioButton rb_audio_beeping = null;
    private TextView tv_resolution = null;
    private EditText et_left = null;
    private EditText et_top = null;
    private EditText et_width = null;
    private EditText et_height = null;

    public MosaicDialog(CMosaicActivity activity, CropParams mosaicConfig, MediaInfo mediaInfo) {
        super(activity);
        this.activity = activity;
        this.mosaicConfig = mosaicConfig;
        this.mediaInfo = mediaInfo;
        initView();
    }

    private void initView() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_mosaic_item, null);
        setContentView(contentView);

        View ll_kssj = ViewUtils2.findView(contentView, R.id.ll_kssj);
        View ll_jssj = ViewUtils2.findView(contentView, R.id.ll_jssj);
        TextView tv_kssj = ViewUtils2.findView(contentView, R.id.tv_kssj);
        TextView tv_jssj = ViewUtils2.findView(contentView, R.id.tv_jssj);
        TextView tv_title = ViewUtils2.findView(contentView, R.id.tv_title);
        rg_audio = ViewUtils2.findView(contentView, R.id.rg_audio);
        rb_audio_remove = ViewUtils2.findView(contentView, R.id.rb_audio_remove);
        rb_audio_beeping = ViewUtils2.findView(contentView, R.id.rb_audio_beeping);

        tv_resolution = ViewUtils2.findView(contentView, R.id.tv_resolution);
        accb_video = ViewUtils2.findView(contentView, R.id.accb_video);
        accb_audio = ViewUtils2.findView(contentView, R.id.accb_audio);
        et_left = ViewUtils2.findView(contentView, R.id.et_left);
        et_top = ViewUtils2.findView(contentView, R.id.et_top);
        et_width = ViewUtils2.findView(contentView, R.id.et_width);
        et_height = ViewUtils2.findView(contentView, R.id.et_height);


        tv_title.setText(mosaicConfig.getName());
        View btn_ok = ViewUtils2.findView(contentView, R.id.btn_ok);
        View btn_delete = ViewUtils2.findView(contentView, R.id.btn_delete);

        // The close icon runs the same validation and save as OK, so it also keeps the dialog open
        // on invalid input.
        ViewUtils2.findView(contentView, R.id.itv_close).setOnClickListener((v) -> onConfirmClick(v));

        ll_kssj.setOnClickListener(v -> onStartTimeClick(tv_kssj, v));
        ll_jssj.setOnClickListener(v -> onEndTimeClick(tv_jssj, v));

        // The labels show the stored times and change only when a pick passes the order check in
        // pickStartTime or pickEndTime.
        tv_kssj.setText(getContext().getString(R.string.kssjgs, TimeFormatter.formatTime(mosaicConfig.getStartTime())));
        tv_jssj.setText(getContext().getString(R.string.jssjgs, TimeFormatter.formatTime(mosaicConfig.getEndTime())));

        // These listeners are attached before refreshViews runs, so its setChecked calls during
        // setup can reach them; each one only writes the same value back into the config.
        accb_video.setOnCheckedChangeListener((buttonView, isChecked) -> onVideoCheckChanged(buttonView, isChecked));
        accb_audio.setOnCheckedChangeListener((buttonView, isChecked) -> onAudioCheckChanged(buttonView, isChecked));
        rg_audio.setOnCheckedChangeListener((group, checkedId) -> onAudioModeChanged(group, checkedId));

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        btn_ok.setOnClickListener((v) -> onConfirmClick(v));
        btn_delete.setOnClickListener((v) -> onDeleteClick(v));

        Window d_window = getWindow();
        WindowManager.LayoutParams d_layoutParams = d_window.getAttributes();
        d_layoutParams.gravity = Gravity.CENTER;
        d_layoutParams.width = -1;
        d_window.setAttributes(d_layoutParams);

        // Fills the pixel fields, toggles and enabled states from the config. It must run after
        // the views are looked up, and it runs again after every toggle.
        refreshViews();
    }

    private void onStartTimeClick(TextView timeView, View v) {
        pickStartTime(mosaicConfig, timeView);
    }

    private void onEndTimeClick(TextView timeView, View v) {
        pickEndTime(mosaicConfig, timeView);
    }

    private void onVideoCheckChanged(CompoundButton buttonView, boolean isChecked) {
        // Refreshing rewrites the four pixel fields from the stored crop, so coordinates typed but
        // not yet confirmed are replaced.
        mosaicConfig.setVideoEnabled(isChecked);
        refreshViews();
    }

    private void onAudioCheckChanged(CompoundButton buttonView, boolean isChecked) {
        mosaicConfig.setAudioEnabled(isChecked);
        refreshViews();
    }

    private void onAudioModeChanged(RadioGroup group, int checkedId) {
        // Mode 1 goes with the remove button and mode 2 with the beeping one. Any other id leaves
        // the audio mode as it was.
        switch (checkedId) {
            case R.id.rb_audio_remove:
                mosaicConfig.setAudioMode(1);
                break;
            case R.id.rb_audio_beeping:
                mosaicConfig.setAudioMode(2);
                break;
        }
        refreshViews();
    }

    private void onDeleteClick(View v) {
        // Only the first button is given an action, so only it removes the entry; removal happens
        // before this dialog is dismissed.
        activity.alert(R.string.ts, R.string.qdscm, R.string.qd, (d, w) -> {
            activity.removeItem(mosaicConfig);
            dismiss();
        }, R.string.qx);
    }

    private void onConfirmClick(View v) {
        // The first entry of getVideos() supplies the frame size that every limit below uses.
        final MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        Integer leftVal = ViewUtils2.getInteger(et_left, null);
        Integer topVal = ViewUtils2.getInteger(et_top, null);
        Integer widthVal = ViewUtils2.getInteger(et_width, null);
        Integer heightVal = ViewUtils2.getInteger(et_height, null);

        // Checks stop at the first failure, show one toast and keep the dialog open. Left and top
        // may be 0, while width and height must lie between 1 and the frame size.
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
        // Checking each value alone is not enough. In a 1920-wide frame, left 1800 with width 200
        // ends at 2000 and is refused here with the left-edge error.
        if (leftVal + widthVal > videoWidth) {
            activity.toastError(R.string.zbjsrcw);
            return;
        }
        if (topVal + heightVal > videoHeight) {
            activity.toastError(R.string.sbjsrcw);
            return;
        }

        // Pixels become fractions of the frame. For example, left 192 in a 1920-wide frame gives
        // 0.1 and width 960 gives 0.5; the float factor keeps integer division from truncating
        // these to 0.
        float left = leftVal * 1.0f / videoWidth;
        float top = topVal * 1.0f / videoHeight;
        float width = widthVal * 1.0f / videoWidth;
        float height = heightVal * 1.0f / videoHeight;

        // The checked mode is applied again on confirm. With no button checked, the audio mode
        // keeps its previous value.
        switch (rg_audio.getCheckedRadioButtonId()) {
            case R.id.rb_audio_remove:
                mosaicConfig.setAudioMode(1);
                break;
            case R.id.rb_audio_beeping:
                mosaicConfig.setAudioMode(2);
                break;
        }

        // Width and height fractions go in the last two places, not right and bottom edges. The
        // preview is restarted only after the crop is written.
        mosaicConfig.getCrop().setCropRectPercent(left, top, width, height);
        activity.restartPreview();

        dismiss();
    }

    /**
     * 选择开始时间
     */
    private void pickStartTime(CropParams config, TextView tv) {
        // The cast applies to getStartTime() before the division. For example, 3725.5 s splits
        // into 1 h, 2 min, 5 s and 500 ms.
        int h = (int) config.getStartTime() / 3600;
        int m = (int) (config.getStartTime() % 3600) / 60;
        int s = (int) (config.getStartTime() % 60);
        int mi = (int) (config.getStartTime() * 1000 % 1000);

        // The picker opens on the stored start time. Its listener runs later, when the user
        // confirms, and compares against the end time current at that moment.
        TimePickerDialog.showTimePicker(activity, h, m, s, mi, new TimePickerDialog.TimeListener() {
            @Override
            public void onConfirm(int hour, int minute, int second, int millisecond) {
                // The four fields recombine into seconds; for example, 0 h, 1 min, 30 s and 250 ms
                // gives 90.25.
                double startTime = (double) hour * 3600 + (double) minute * 60 + (double) second + (double) millisecond / 1000;
                // A start equal to or after the end is refused with a toast, and both the config
                // and the label stay unchanged.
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
    private void pickEndTime(CropParams config, TextView tv) {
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
                // The end time is stored at once, without waiting for OK and without restarting
                // the preview.
                config.setEndTime(endTime);
                tv.setText(activity.getString(R.string.jssjgs, TimeFormatter.formatTime(config.getEndTime())));
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Reads the config for display only and never writes into it.
     */
    private void refreshViews() {
        final MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        RectF cropRect = mosaicConfig.getCrop().getCropRectPercent();

        // crop rect is stored in percent of the video size
        int leftVal = (int) (cropRect.left / 100.0 * videoWidth);
        int topVal = (int) (cropRect.top / 100.0 * videoHeight);
        int rightVal = (int) (cropRect.right / 100.0 * videoWidth);
        int bottomVal = (int) (cropRect.bottom / 100.0 * videoHeight);

        tv_resolution.setText(getContext().getString(R.string.spfblsc, videoWidth + "x" + videoHeight,
                TimeFormatter.formatTime(mediaInfo.getDurationSecond())));
        // setChecked notifies the listener only when the state actually changes, so calling it
        // from inside onVideoCheckChanged does not loop.
        accb_video.setChecked(mosaicConfig.isVideoEnabled());
        accb_audio.setChecked(mosaicConfig.isAudioEnabled());
        et_left.setText("" + leftVal);
        et_top.setText("" + topVal);
        // The field shows right minus left, each truncated first. On a 1920-wide frame, left 10.5
        // and right 30 give 201 and 576, so 375.
        et_width.setText("" + (rightVal - leftVal));
        et_height.setText("" + (bottomVal - topVal));

        // Coordinate fields are editable only while video is enabled, and the audio modes only
        // while audio is enabled; onConfirmClick still reads and checks the coordinate fields
        // either way.
        et_left.setEnabled(mosaicConfig.isVideoEnabled());
        et_top.setEnabled(mosaicConfig.isVideoEnabled());
        et_width.setEnabled(mosaicConfig.isVideoEnabled());
        et_height.setEnabled(mosaicConfig.isVideoEnabled());

        rb_audio_remove.setEnabled(mosaicConfig.isAudioEnabled());
        rb_audio_beeping.setEnabled(mosaicConfig.isAudioEnabled());

    }
}
