/*
 * Runs a screen for editing conversion templates: the user picks an output format tile, then a
 * saved template for that format, then edits its codecs, size, bitrates, frame rate, sample rate
 * and channel layout, and saves or deletes it. Loading follows a chain. onActivityCreated asks the
 * presenter for formats. showFormats builds the tiles and clicks the first one. onFormatSelected
 * requests templates for that extension. onTemplatesLoaded fills the template spinner. A selection
 * there reaches selectFormat, which loads both codec lists and fills the form. The fields
 * extension and currentFormat carry this state between steps, and presenter callbacks post their
 * view changes through runOnSafeUiThread.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.entity.FormatItem;
import com.garrolix.vcompress.kit.R;

import contract.FormatController;

import app.presenter.FormatPresenter;

import app.dialogs.InputDialog;

import ui.FormatView;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;

import logging.Logger;
import common.ViewUtils2;

import utils.StringUtils;

/**
 * Acts as the listener for spinner selections, for presenter callbacks and for button clicks; a
 * single onClick dispatches by comparing the clicked view with each stored button.
 */
public class CFormatFormatTemplateActivity extends CBaseActivity implements AdapterView.OnItemSelectedListener, FormatView, View.OnClickListener {

    private static final Logger LOG = Logger.getLogger(CFormatFormatTemplateActivity.class);

    /**
     * Background colours for the format tiles, used by tile index modulo the array length, so the
     * ninth tile (index 8) reuses the first colour.
     */
    public static final int[] FORMAT_COLORS = new int[]{
            Color.parseColor("#1abc9c"),
            Color.parseColor("#2ecc71"),
            Color.parseColor("#3498db"),
            Color.parseColor("#9b59b6"),
            Color.parseColor("#34495e"),
            Color.parseColor("#f1c40f"),
            Color.parseColor("#e67e22"),
            Color.parseColor("#e74c3c"),
    };

    private ViewGroup formatContainer = null;
    private Spinner presetSpinner = null;
    private Spinner videoCodecSpinner = null;
    private Spinner audioCodecSpinner = null;
    private EditText widthEdit = null;
    private EditText heightEdit = null;
    private EditText videoBitrateEdit = null;
    private EditText videoFramerateEdit = null;
    private EditText audioBitrateEdit = null;
    private EditText audioSamplerateEdit = null;
    private RadioGroup channelGroup = null;
    private RadioButton channelOriginRadio = null;
    private RadioButton channelMonoRadio = null;
    private RadioButton channelStereoRadio = null;
    private RadioButton channel4Radio = null;
    private RadioButton channel51Radio = null;
    private RadioButton channel71Radio = null;
    private HorizontalScrollView channelScroll = null;
    private TextView extensionText = null;
    private TextView deleteConfigText = null;
    private NestedScrollView scrollView = null;

    private Button okButton = null;
    private ViewGroup adContainer = null;
    private View newTemplateButton = null;
    private View chooseVideoBitrateButton = null;
    private View chooseVideoFramerateButton = null;
    private View chooseAudioBitrateButton = null;
    private View chooseAudioSamplerateButton = null;

    private List<String> resolutionNames = new ArrayList<String>();
    /**
     * Templates for the current extension, in the same order as the template spinner entries, so a
     * spinner position indexes this list directly.
     */
    private List<Format> formats = new ArrayList<Format>();
    /**
     * Index 0 is the placeholder that onVideoCodecsLoaded inserts, so a spinner position maps
     * straight to an item here; audioCodecItems below works the same way.
     */
    private List<FormatItem> videoCodecItems = new ArrayList<FormatItem>();
    private List<FormatItem> audioCodecItems = new ArrayList<FormatItem>();
    private FormatController presenter = null;

    /**
     * Extension taken from the selected tile's tag; it is used to load templates and is written
     * into new and saved templates.
     */
    private String extension = null;
    /**
     * Template being edited; it is null after a tile change or a template-list change until a
     * spinner entry is selected, and save and delete refuse to act while it is null.
     */
    private Format currentFormat = null;


    /**
     * Shared by all format tiles; showFormats also calls it directly to preselect the first tile.
     */
    private final View.OnClickListener itemClickListener = view -> onFormatSelected(view);
    /**
     * Returns the form to a blank, editable state before another format's templates arrive: empty
     * codec adapters, cleared and enabled fields, and chooser buttons shown again in case fillForm
     * hid them for a fixed template.
     */
    private void resetForm() {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.activity_format_template_spinner_item, new ArrayList<>());
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoCodecSpinner.setAdapter(spinnerArrayAdapter);

        ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(this, R.layout.activity_format_template_spinner_item, new ArrayList<>());
        spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        audioCodecSpinner.setAdapter(spinnerArrayAdapter1);

        widthEdit.setText(null);
        heightEdit.setText(null);
        videoBitrateEdit.setText(null);
        videoFramerateEdit.setText(null);
        audioBitrateEdit.setText(null);
        audioSamplerateEdit.setText(null);

        widthEdit.setEnabled(true);
        heightEdit.setEnabled(true);
        videoBitrateEdit.setEnabled(true);
        videoFramerateEdit.setEnabled(true);
        audioBitrateEdit.setEnabled(true);
        audioSamplerateEdit.setEnabled(true);

        // The cast assumes every child of channelGroup is a RadioButton; all are made visible
        // first, and updateChannelOptions then hides those that do not apply.
        for (int i = 0; i < channelGroup.getChildCount(); ++i) {
            RadioButton rb = (RadioButton) channelGroup.getChildAt(i);
            rb.setEnabled(true);
            rb.setVisibility(View.VISIBLE);
        }
        // A null codec leaves only the origin and mono buttons visible and checks rb_origin.
        updateChannelOptions(null, 0);

        videoCodecSpinner.setEnabled(true);
        audioCodecSpinner.setEnabled(true);
        chooseVideoBitrateButton.setVisibility(View.VISIBLE);
        chooseVideoFramerateButton.setVisibility(View.VISIBLE);
        chooseAudioBitrateButton.setVisibility(View.VISIBLE);
        chooseAudioSamplerateButton.setVisibility(View.VISIBLE);
        scrollView.clearFocus();
    }

    /**
     * Converts the checked button into the channel count stored in a template, the inverse of
     * selectChannelRadio: 5.1 gives 6 and 7.1 gives 8. Both the origin button and no checked
     * button give 0.
     */
    private int getChannelCount() {
        int checked = channelGroup.getCheckedRadioButtonId();
        if (checked == R.id.rb_origin) {
            return 0;
        } else if (checked == R.id.rb_mono) {
            return 1;
        } else if (checked == R.id.rb_stereo) {
            return 2;
        } else if (checked == R.id.rb_4) {
            return 4;
        } else if (checked == R.id.rb_5_1) {
            return 6;
        } else if (checked == R.id.rb_7_1) {
            return 8;
        }
        return 0;
    }

    /**
     * Returns dv when the trimmed text is empty or cannot be parsed; for example "29.97" gives
     * 29.97, while "abc" prints a stack trace and gives dv.
     */
    private static double parseDoubleOr(EditText editText, double dv) {
        try {
            String text = editText.getText().toString().trim();
            if (!StringUtils.isEmpty(text)) {
                dv = Double.parseDouble(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dv;
    }

    /**
     * Same contract for integers: "1280" gives 1280, but "12.5" makes Integer.parseInt throw, so
     * iv is returned.
     */
    private static int parseIntOr(EditText editText, int iv) {
        try {
            String text = editText.getText().toString().trim();
            if (!StringUtils.isEmpty(text)) {
                iv = Integer.parseInt(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iv;
    }

    /**
     * Position 0 is the placeholder entry and -1 means no selection, so both give null, meaning no
     * codec is set; otherwise it returns the name of the item at the same index.
     */
    private String getSelectedAudioCodec() {
        int selectPos = audioCodecSpinner.getSelectedItemPosition();
        if (selectPos > 0) {
            FormatItem fi = audioCodecItems.get(selectPos);
            return fi.getName();
        }
        return null;
    }

    private String getSelectedVideoCodec() {
        int selectPos = videoCodecSpinner.getSelectedItemPosition();
        if (selectPos > 0) {
            FormatItem fi = videoCodecItems.get(selectPos);
            return fi.getName();
        }
        return null;
    }

    /**
     * Shows the selected indicator only on the tapped tile. For that tile it resets the form,
     * takes the extension from the tile tag (for tag "mp4" the label reads "(*.mp4)") and clears
     * currentFormat before requesting templates, so a save made before a template is picked is
     * refused.
     */
    private void onFormatSelected(View v) {
        for (int i = 0; i < formatContainer.getChildCount(); ++i) {
            View fv = formatContainer.getChildAt(i);
            View iv_selected = ViewUtils2.findView(fv, R.id.iv_selected);
            iv_selected.setVisibility(fv == v ? View.VISIBLE : View.GONE);
            if (fv == v) {
                resetForm();
                String extension = (String) v.getTag();
                this.extension = extension;
                this.extensionText.setText("(*." + extension + ")");
                this.currentFormat = null;
                this.presenter.loadTemplates(extension);
            }
        }
    }

    /**
     * which indexes both the shown strings and this list. A chosen 0 empties the field, and
     * parseIntOr later reads an empty field back as 0; the other two integer choosers below behave
     * the same.
     */
    private void onAudioBitrateChosen(List<Integer> allBitrates, DialogInterface dialog, int which) {
        String chooseStr = allBitrates.get(which).toString().trim();
        if ("0".equals(chooseStr)) {
            chooseStr = null;
        }
        audioBitrateEdit.setText(chooseStr);
    }

    private void onAudioSamplerateChosen(List<Integer> allSamplerates, DialogInterface dialog, int which) {
        String chooseStr = allSamplerates.get(which).toString().trim();
        if ("0".equals(chooseStr)) {
            chooseStr = null;
        }
        audioSamplerateEdit.setText(chooseStr);
    }

    private void onVideoBitrateChosen(List<Integer> allBitrates, DialogInterface dialog, int which) {
        String chooseStr = allBitrates.get(which).toString().trim();
        if ("0".equals(chooseStr)) {
            chooseStr = null;
        }
        videoBitrateEdit.setText(chooseStr);
    }

    /**
     * The test uses intValue, so any rate below 1 (for example 0.5) also empties the field; other
     * values are shown through Float.toString, for example "25.0".
     */
    private void onVideoFramerateChosen(List<Float> allFPS, DialogInterface dialog, int which) {
        Float chooseFloat = allFPS.get(which);
        String chooseStr = chooseFloat.intValue() == 0 ? null : chooseFloat.toString();
        videoFramerateEdit.setText(chooseStr);
    }

    /**
     * Reached only through confirmDelete, which returns early when currentFormat is null.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        presenter.deleteTemplate(currentFormat);
    }

    /**
     * Replaces the whole adapter, and the initial selection is applied only when there is at least
     * one name to select.
     */
    private void showAudioCodecs(final List<String> codeNames, final int selectIndex) {
        // 定义下拉列表需要显示的列表数据
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.activity_format_template_spinner_item, codeNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 设置下拉的样式
        audioCodecSpinner.setAdapter(spinnerArrayAdapter);
        if (codeNames.size() > 0) {
            audioCodecSpinner.setSelection(selectIndex, true);
        }
    }

    /**
     * Rebuilds the tiles from scratch. Each tile's tag holds its display name, which
     * onFormatSelected then uses as the extension. Clicking the first tile afterwards means a
     * non-empty list always leaves one format active and its templates requested.
     */
    private void showFormats(final List<String> formatNames) {
        formatContainer.removeAllViews();
        for (int i = 0; i < formatNames.size(); ++i) {
            String formatName = formatNames.get(i);
            View fv = getLayoutInflater().inflate(R.layout.layout_format, formatContainer, false);
            TextView tv_format = ViewUtils2.findView(fv, R.id.tv_format);
            tv_format.setText(formatName);
            tv_format.setBackgroundColor(FORMAT_COLORS[i % FORMAT_COLORS.length]);
            fv.setOnClickListener(itemClickListener);
            fv.setTag(formatName);

            formatContainer.addView(fv);
        }
        if (formatNames.size() > 0) {
            itemClickListener.onClick(formatContainer.getChildAt(0));
        }
    }

    /**
     * A non-positive value gives null, so the field shows blank instead of "0". The test
     * truncates, so a frame rate of 0.5 also shows blank, while 29.97 shows "29.97".
     */
    private String formatValue(Number v) {
        if (v.intValue() > 0) {
            return v.toString();
        }
        return null;
    }

    /**
     * Copies the template's numbers into the fields and locks every control when the template is
     * fixed. Codec spinners are not set here; their selection comes from the codec-loaded
     * callbacks.
     */
    private void fillForm(Format data) {
        widthEdit.setText(formatValue(data.getWidth()));
        heightEdit.setText(formatValue(data.getHeight()));
        videoBitrateEdit.setText(formatValue(data.getVideoBitrate()));
        videoFramerateEdit.setText(formatValue(data.getVideoFramerate()));
        audioBitrateEdit.setText(formatValue(data.getAudioBitrate()));
        audioSamplerateEdit.setText(formatValue(data.getAudioSamplerate()));

        widthEdit.setEnabled(!data.isFixed());
        heightEdit.setEnabled(!data.isFixed());
        videoBitrateEdit.setEnabled(!data.isFixed());
        videoFramerateEdit.setEnabled(!data.isFixed());
        audioBitrateEdit.setEnabled(!data.isFixed());
        audioSamplerateEdit.setEnabled(!data.isFixed());

        for (int i = 0; i < channelGroup.getChildCount(); ++i) {
            RadioButton rb = (RadioButton) channelGroup.getChildAt(i);
            rb.setEnabled(!data.isFixed());
            rb.setVisibility(View.VISIBLE);
        }
        // After all buttons are made visible, this hides the ones the template's audio codec does
        // not allow and checks the saved channel count.
        updateChannelOptions(data.getAudioCodec(), data.getAudioChannels());

        videoCodecSpinner.setEnabled(!data.isFixed());
        audioCodecSpinner.setEnabled(!data.isFixed());
        chooseVideoBitrateButton.setVisibility(data.isFixed() ? View.GONE : View.VISIBLE);
        chooseVideoFramerateButton.setVisibility(data.isFixed() ? View.GONE : View.VISIBLE);
        chooseAudioBitrateButton.setVisibility(data.isFixed() ? View.GONE : View.VISIBLE);
        chooseAudioSamplerateButton.setVisibility(data.isFixed() ? View.GONE : View.VISIBLE);
        scrollView.clearFocus();
    }

    private void showVideoCodecs(final List<String> codeNames, final int selectIndex) {

        // 定义下拉列表需要显示的列表数据
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.activity_format_template_spinner_item, codeNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 设置下拉的样式
        videoCodecSpinner.setAdapter(spinnerArrayAdapter);
        if (codeNames.size() > 0) {
            videoCodecSpinner.setSelection(selectIndex, true);
        }
    }

    /**
     * Builds a blank template for the current extension, where 0 and null mean unset, and asks for
     * a name. Trimmed non-empty input becomes resolutionName1 and is passed to
     * presenter.saveTemplate; empty input only shows a toast, so nothing is saved.
     */
    private void onNewTemplate() {
        String ext = this.extension;

        final Format template = new Format();
        template.setExtension(ext);
        template.setName(ext);
        template.setVideoCodec(null);
        template.setWidth(0);
        template.setHeight(0);
        template.setVideoBitrate(0);
        template.setVideoFramerate(0.0);
        template.setAudioCodec(null);
        template.setAudioSamplerate(0);
        template.setAudioBitrate(0);
        template.setAudioChannels(0);
        template.setPreset(false);
        template.setFixed(false);

        InputDialog.showByTitleRes(this, R.string.pzmc, new InputDialog.InputListener() {
            @Override
            public void onConfirm(String text) {
                if (StringUtils.isNotEmpty(text)) {
                    template.setResolutionName1(text.trim());
                    presenter.saveTemplate(template);
                } else {
                    toast(R.string.srnrbnwk);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Reads the same "abitrates" list twice, as numbers for lookup and as strings for display; the
     * dialog's which index must match in both. The cancel button has no listener, so it only
     * dismisses.
     */
    private void chooseAudioBitrate() {
        final List<Integer> allBitrates = getApp().parseNumberList("abitrates", Integer.class);

        String[] allBitratesStr = getApp().getNumberListAsStrings("abitrates", Integer.class).toArray(new String[allBitrates.size()]);
        new AlertDialog.Builder(this).setItems(allBitratesStr, (dialog, which) -> {
            CFormatFormatTemplateActivity.this.onAudioBitrateChosen(allBitrates, dialog, which);
        }).setNegativeButton(R.string.qx, null).create().show();
    }

    private void chooseAudioSamplerate() {
        final List<Integer> allSamplerates = getApp().parseNumberList("asamplerates", Integer.class);
        String[] allSamplerateStr = getApp().getNumberListAsStrings("asamplerates", Integer.class).toArray(new String[allSamplerates.size()]);
        new AlertDialog.Builder(this).setItems(allSamplerateStr, (dialog, which) -> {
            CFormatFormatTemplateActivity.this.onAudioSamplerateChosen(allSamplerates, dialog, which);
        }).setNegativeButton(R.string.qx, null).create().show();
    }

    private void chooseVideoBitrate() {
        final List<Integer> allBitrates = getApp().parseNumberList("vbitrates", Integer.class);
        String[] allBitratesStr = getApp().getNumberListAsStrings("vbitrates", Integer.class).toArray(new String[allBitrates.size()]);
        new AlertDialog.Builder(this).setItems(allBitratesStr, (dialog, which) -> {
            CFormatFormatTemplateActivity.this.onVideoBitrateChosen(allBitrates, dialog, which);
        }).setNegativeButton(R.string.qx, null).create().show();
    }

    private void chooseVideoFramerate() {
        final List<Float> allFPS = getApp().parseNumberList("vframerates", Float.class);
        String[] allFPSStr = getApp().getNumberListAsStrings("vframerates", Float.class).toArray(new String[allFPS.size()]);
        new AlertDialog.Builder(this).setItems(allFPSStr, (dialog, which) -> {
            CFormatFormatTemplateActivity.this.onVideoFramerateChosen(allFPS, dialog, which);
        }).setNegativeButton(R.string.qx, null).create().show();
    }

    /**
     * Does nothing when no template is selected; otherwise the positive button of the alert routes
     * to onDeleteConfirmed.
     */
    private void confirmDelete() {
        if (currentFormat == null) {
            return;
        }

        alert(R.string.ts, R.string.qdscdqmbm, R.string.qd,
                (dialog, which) -> CFormatFormatTemplateActivity.this.onDeleteConfirmed(dialog, which), R.string.qx);
    }

    /**
     * Needs a selected template, otherwise it shows an error and returns. Blank or unparsable
     * fields become 0. The template is then overwritten in place, marked neither fixed nor preset,
     * named after the extension, passed to the presenter, and an analytics event is logged.
     */
    private void saveTemplate() {
        if (currentFormat == null) {
            toastError(R.string.qxcjygmb);
            return;
        }

        String vc_name = getSelectedVideoCodec();
        String ac_name = getSelectedAudioCodec();

        int width = parseIntOr(widthEdit, 0);
        int height = parseIntOr(heightEdit, 0);

        int vbitrate = parseIntOr(videoBitrateEdit, 0);
        double vfps = parseDoubleOr(videoFramerateEdit, 0);
        int abitrate = parseIntOr(audioBitrateEdit, 0);
        int asamplerate = parseIntOr(audioSamplerateEdit, 0);

        // Only set dimensions must be even: width 1281 is rejected, 1280 passes, and 0 (unset)
        // passes.
        if ((width > 0 && width % 2 != 0) ||
                (height > 0 && height % 2 != 0)) {
            toast(R.string.kgbxsedbs);
            return;
        }

        int channel_count = getChannelCount();
        String ext = this.extension;

        currentFormat.setExtension(ext);
        currentFormat.setVideoCodec(vc_name);
        currentFormat.setAudioCodec(ac_name);
        currentFormat.setWidth(width);
        currentFormat.setHeight(height);
        currentFormat.setVideoBitrate(vbitrate);
        currentFormat.setVideoFramerate(vfps);
        currentFormat.setAudioBitrate(abitrate);
        currentFormat.setAudioSamplerate(asamplerate);
        currentFormat.setAudioChannels(channel_count);
        currentFormat.setName(ext);
        currentFormat.setFixed(false);
        currentFormat.setPreset(false);

        presenter.saveTemplate(currentFormat);

        Analytics.getInstance().logEvent(getApp(), "point_0001");
    }

    /**
     * Maps a stored count to its button: 6 checks 5.1, and counts outside 0, 1, 2, 4, 6 and 8 (for
     * example 3) leave the current check untouched.
     */
    private void selectChannelRadio(int channels) {
        int selectedId = 0;
        if (channels == 0) {
            selectedId = R.id.rb_origin;
        } else if (channels == 1) {
            selectedId = R.id.rb_mono;
        } else if (channels == 2) {
            selectedId = R.id.rb_stereo;
        } else if (channels == 4) {
            selectedId = R.id.rb_4;
        } else if (channels == 6) {
            selectedId = R.id.rb_5_1;
        } else if (channels == 8) {
            selectedId = R.id.rb_7_1;
        }
        if (selectedId != 0) {
            RadioButton selectedRadio = channelGroup.findViewById(selectedId);
            channelGroup.clearCheck();
            selectedRadio.setChecked(true);
            // Scrolls the horizontal strip to the checked button's x position so it is in view,
            // keeping the vertical scroll.
            channelScroll.scrollTo((int) selectedRadio.getX(), channelScroll.getScrollY());
        }
    }

    // The channel layouts offered depend on the encoder behind the chosen audio codec
    private void updateChannelOptions(String codecName, int channels) {

        // Starts from the narrowest set, origin and mono; the codec checks below widen it.
        channelOriginRadio.setVisibility(View.VISIBLE);
        channelMonoRadio.setVisibility(View.VISIBLE);
        channelStereoRadio.setVisibility(View.GONE);
        channel4Radio.setVisibility(View.GONE);
        channel51Radio.setVisibility(View.GONE);
        channel71Radio.setVisibility(View.GONE);

        // With no codec name, or a name that has no known encoder, origin is checked.
        if (StringUtils.isEmpty(codecName)) {
            selectChannelRadio(0);
            return;
        }

        // The name is lowercased and trimmed before getCodecByFormat turns it into the encoder
        // identifier tested below.
        codecName = codecName.toLowerCase().trim();
        String codecType = getApp().getCodecByFormat(codecName);
        if (StringUtils.isEmpty(codecType)) {
            selectChannelRadio(0);
            return;
        }

        // For these encoders, mono is forced whatever count was saved; for example, a saved count
        // of 2 with an encoder starting "amr_" checks mono.
        if (codecType.startsWith("amr_") ||
                codecType.equalsIgnoreCase("adpcm_yamaha")) {
            selectChannelRadio(1);
            return;
        }

        // Every other encoder gets stereo; flac, pcm_s16le and wavpack also get 4, 5.1 and 7.1.
        channelStereoRadio.setVisibility(View.VISIBLE);

        if (codecType.equalsIgnoreCase("flac") ||
                codecType.equalsIgnoreCase("pcm_s16le") ||
                codecType.equalsIgnoreCase("wavpack")) {
            channel4Radio.setVisibility(View.VISIBLE);
            channel51Radio.setVisibility(View.VISIBLE);
            channel71Radio.setVisibility(View.VISIBLE);
        }

        selectChannelRadio(channels);
    }

    /**
     * currentFormat is set before the codec lists are requested because their callbacks read it to
     * choose the initial spinner index; filling the form is posted to the UI thread.
     */
    private void selectFormat(Format format) {
        this.currentFormat = format;
        this.presenter.loadVideoCodecs(format.getExtension());
        this.presenter.loadAudioCodecs(format.getExtension());
        this.presenter.loadExtraCodecs(format.getExtension());
        runOnSafeUiThread(() -> CFormatFormatTemplateActivity.this.fillForm(format));
    }

    /**
     * Binds every view, creates the presenter with this activity as its view, and registers
     * listeners. loadFormats comes last, so the presenter and all views exist before the loading
     * chain starts.
     */
    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_format_template);

        initToolbar();
        setTitle(R.string.gsmb);

        formatContainer = getView(R.id.ll_formats);
        presetSpinner = getView(R.id.sp_preset);
        videoCodecSpinner = getView(R.id.sp_vcodec);
        audioCodecSpinner = getView(R.id.sp_acodec);
        widthEdit = getView(R.id.et_width);
        heightEdit = getView(R.id.et_height);
        videoBitrateEdit = getView(R.id.et_vbitrate);
        videoFramerateEdit = getView(R.id.et_vframerate);
        audioBitrateEdit = getView(R.id.et_abitrate);
        audioSamplerateEdit = getView(R.id.et_asamplerate);
        channelGroup = getView(R.id.rg_channels);
        channelOriginRadio = getView(R.id.rb_origin);
        channelMonoRadio = getView(R.id.rb_mono);
        channelStereoRadio = getView(R.id.rb_stereo);
        channel4Radio = getView(R.id.rb_4);
        channel51Radio = getView(R.id.rb_5_1);
        channel71Radio = getView(R.id.rb_7_1);
        channelScroll = getView(R.id.hs_channel);
        scrollView = getView(R.id.scrollView);

        okButton = getView(R.id.btn_ok);
        extensionText = getView(R.id.tv_ext);
        deleteConfigText = getView(R.id.tv_delete_config);
        newTemplateButton = getView(R.id.btn_new_template);
        chooseVideoBitrateButton = getView(R.id.btn_choose_vbitrate);
        chooseVideoFramerateButton = getView(R.id.btn_choose_vframerate);
        chooseAudioBitrateButton = getView(R.id.btn_choose_abitrate);
        chooseAudioSamplerateButton = getView(R.id.btn_choose_asamplerate);

        adContainer = getView(R.id.layout_ad);

        this.presenter = new FormatPresenter(getApp(), this);

        presetSpinner.setOnItemSelectedListener(this);
        videoCodecSpinner.setOnItemSelectedListener(this);
        audioCodecSpinner.setOnItemSelectedListener(this);
        newTemplateButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        chooseVideoBitrateButton.setOnClickListener(this);
        chooseVideoFramerateButton.setOnClickListener(this);
        chooseAudioBitrateButton.setOnClickListener(this);
        chooseAudioSamplerateButton.setOnClickListener(this);
        deleteConfigText.setOnClickListener(this);

        if (getApp().needsWarning()) {
            toastWarning(R.string.cwdcshdzdcsb);
        }

        this.presenter.loadFormats();
    }

    /**
     * Views are matched by identity against the fields bound in onActivityCreated.
     */
    @Override
    public void onClick(View v) {
        if (v == okButton) {
            saveTemplate();
        } else if (v == newTemplateButton) {
            onNewTemplate();
        } else if (v == chooseVideoBitrateButton) {
            chooseVideoBitrate();
        } else if (v == chooseVideoFramerateButton) {
            chooseVideoFramerate();
        } else if (v == chooseAudioBitrateButton) {
            chooseAudioBitrate();
        } else if (v == deleteConfigText) {
            confirmDelete();
        } else if (v == chooseAudioSamplerateButton) {
            chooseAudioSamplerate();
        }
    }

    /**
     * A template spinner position indexes formats. An audio codec change recomputes the channel
     * options, keeping the template's saved count, or 0 when no template is selected. Video codec
     * selections match neither branch.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == presetSpinner) {
            Format format = formats.get(position);
            selectFormat(format);
        } else if (parent == audioCodecSpinner) {
            updateChannelOptions(getSelectedAudioCodec(), currentFormat == null ? 0 : currentFormat.getAudioChannels());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Shows the banner each time the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showBanner(this.adContainer);
    }

    /**
     * Drops the edited template and reloads the list for the same extension, so the current
     * template then comes again from a spinner selection.
     */
    @Override
    public void onTemplatesChanged() {
        this.currentFormat = null;
        this.presenter.loadTemplates(this.extension);
    }

    /**
     * The view work is posted to the UI thread.
     */
    @Override
    public void onFormatsLoaded(List<String> formatNames) {
        this.resolutionNames = formatNames;
        runOnSafeUiThread(() -> showFormats(formatNames));
    }

    /**
     * Each label is resolutionName1 with resolutionName2 appended after four spaces when present;
     * for example "1280x720" and "HD" give "1280x720    HD". The label "lang.same_as_source" is
     * replaced by a localized string. Labels keep the order of formats, so spinner positions index
     * that list.
     */
    @Override
    public void onTemplatesLoaded(List<Format> formats) {
        this.formats = formats;
        final List<String> resNames = new ArrayList<>();
        for (Format format : formats) {
            String _name = format.getResolutionName1().trim();
            if (!StringUtils.isEmpty(format.getResolutionName2())) {
                _name += ("    " + format.getResolutionName2());
            }
            _name = _name.trim();
            if ("lang.same_as_source".equalsIgnoreCase(_name)) {
                _name = getString(R.string.yywjyz);
            }
            resNames.add(_name);
        }

        runOnSafeUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(CFormatFormatTemplateActivity.this, R.layout.activity_format_template_spinner_item, resNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                presetSpinner.setAdapter(adapter);
            }
        });
    }

    /**
     * Inserts a placeholder at index 0 of the passed list and keeps that list. The loop then picks
     * the last case-insensitive match with the template's video codec. With no template, no codec
     * or no match, the index stays 0. For example, names ["<…>", "A", "B"] with codec "b" select
     * index 2.
     */
    @Override
    public void onVideoCodecsLoaded(List<FormatItem> videoCodecs) {
        String currentCodecName = currentFormat == null ? null : currentFormat.getVideoCodec();
        FormatItem emptyFormatItem = new FormatItem();
        emptyFormatItem.setFormat(null);
        emptyFormatItem.setName("<" + getString(R.string.xttj) + ">");
        videoCodecs.add(0, emptyFormatItem);

        videoCodecItems = videoCodecs;

        final List<String> codecNames = new ArrayList<String>();
        int selectedIndex = 0;
        for (int i = 0; i < videoCodecs.size(); ++i) {
            FormatItem arrayFormatItem = videoCodecs.get(i);
            codecNames.add(arrayFormatItem.getName());
            if (arrayFormatItem.getName().equalsIgnoreCase(currentCodecName)) {
                selectedIndex = i;
            }
        }

        final int fselectedIndex = selectedIndex;
        runOnSafeUiThread(() -> showVideoCodecs(codecNames, fselectedIndex));
    }

    /**
     * Works like onVideoCodecsLoaded, using the template's audio codec; the result also drives the
     * channel options through onItemSelected.
     */
    @Override
    public void onAudioCodecsLoaded(List<FormatItem> audioCodecs) {
        String currentCodecName = currentFormat == null ? null : currentFormat.getAudioCodec();
        FormatItem emptyFormatItem = new FormatItem();
        emptyFormatItem.setFormat(null);
        emptyFormatItem.setName("<" + getString(R.string.xttj) + ">");
        audioCodecs.add(0, emptyFormatItem);

        audioCodecItems = audioCodecs;

        final List<String> codecNames = new ArrayList<String>();
        int selectedIndex = 0;
        for (int i = 0; i < audioCodecs.size(); ++i) {
            FormatItem arrayFormatItem = audioCodecs.get(i);
            codecNames.add(arrayFormatItem.getName());
            if (arrayFormatItem.getName().equalsIgnoreCase(currentCodecName)) {
                selectedIndex = i;
                LOG.debug("selectedIndex = " + selectedIndex + " currentCodecName = " + currentCodecName);
            }
        }

        final int fselectedIndex = selectedIndex;
        runOnSafeUiThread(() -> showAudioCodecs(codecNames, fselectedIndex));
    }

    /**
     * selectFormat requests this list, but the result is not used on this screen.
     */
    @Override
    public void onExtraCodecsLoaded(List<FormatItem> codecs) {

    }
}
