/*
 * Runs a text-to-speech screen: the user types text, sets speed and volume sliders, picks a voice
 * from a filterable list and submits a synthesis request through a TtsPresenter. onActivityCreated
 * wires the listeners, builds the voice adapter and only then asks the presenter to load voice
 * settings, which come back through onVoiceSettingsLoaded and refresh the list and labels.
 * updateInfo recomputes the character count, score estimate and slider labels whenever the text, a
 * slider or the selected voice changes. Voice previews come from a bundled asset or a downloaded
 * demo file, and stopPlayer releases the current player before each new clip and on pause.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.login.AccountManager;

import app.media.LayoutAdapter;
import app.media.LayoutViewHolder;

import com.garrolix.libs.android.plugins.utils.HttpHelper;
import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import download.DownloadCallback;

import app.presenter.TtsPresenterImpl;

import app.transcode.VoiceInfo;
import app.transcode.VoiceSettings;

import app.contract.TtsPresenter;

import storage.PathUtils;

import common.ViewUtils2;

import app.view.TtsView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utils.StringUtils;

/**
 * Implements TtsView so the presenter can report back; the media-info and format callbacks are
 * left empty on this screen.
 */
public class CTTSActivity extends CBaseActivity implements TtsView {

    private final static logging.Logger LOG = logging.Logger.getLogger(CTTSActivity.class);

    private ViewGroup adLayout = null;
    private EditText textInput = null;
    private TextView charCountView = null;
    private TextView charScoreView = null;
    private TextView speedLabel = null;
    private AppCompatSeekBar speedSeekBar = null;
    private TextView volumeLabel = null;
    private AppCompatSeekBar volumeSeekBar = null;
    private RadioGroup voiceTypeGroup = null;
    private RecyclerView voiceList = null;
    private View okButton = null;

    private LayoutAdapter<VoiceInfo> voiceAdapter = null;
    private TtsPresenter ttsPresenter = null;
    /**
     * Settings from the presenter; null until onVoiceSettingsLoaded runs, and filterVoices,
     * updateInfo and submitSynthesis each check for that.
     */
    private VoiceSettings voiceResult = null;
    /**
     * bindItem compares this by reference to highlight a row, so it has to be one of the VoiceInfo
     * objects taken from voiceResult.
     */
    private VoiceInfo selectedVoice = null;
    /**
     * Holds at most one preview player; null when nothing was started or after stopPlayer.
     */
    private MediaPlayer mediaPlayer = null;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.c_activity_tts);
        initToolbar();

        setTitle(R.string.wzzyy);
        adLayout = getView(R.id.ll_ad);
        textInput = getView(R.id.et_text);
        charCountView = getView(R.id.tv_char_count);
        charScoreView = getView(R.id.tv_char_score);
        speedLabel = getView(R.id.tv_speed);
        speedSeekBar = getView(R.id.acsb_speed);
        volumeLabel = getView(R.id.tv_volume);
        volumeSeekBar = getView(R.id.acsb_volume);
        voiceTypeGroup = getView(R.id.rg_voice_types);
        voiceList = getView(R.id.rv_voices);
        okButton = getView(R.id.btn_ok);

        // Every edit, like every slider move below, reruns updateInfo so the count, score and
        // labels stay current.
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateInfo();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                updateInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                updateInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        voiceTypeGroup.setOnCheckedChangeListener((group, checkedId) -> onVoiceTypeChecked(group, checkedId));
        okButton.setOnClickListener(v -> onOkClicked(v));
        ttsPresenter = new TtsPresenterImpl(getApp(), this);

        LinearLayoutManager voiceListLayoutManager = new LinearLayoutManager(this);
        voiceListLayoutManager.setOrientation(RecyclerView.VERTICAL);
        voiceList.setLayoutManager(voiceListLayoutManager);
        voiceList.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));
        voiceAdapter = new LayoutAdapter<VoiceInfo>() {
            @Override
            public void bindItem(LayoutViewHolder holder, VoiceInfo item, int position, int viewType) {
                // View type 0 is a voice row and 1 an ad slot, matching the two layouts registered
                // after the adapter.
                if (viewType == 0) {
                    // isFemale and isAdvanced return Boolean objects; comparing with Boolean.TRUE
                    // treats null as false.
                    holder.setImageRes(R.id.iv_icon, Boolean.TRUE.equals(item.isFemale()) ? R.mipmap.c_icon_female : R.mipmap.c_icon_male);
                    View tvAvdanced = holder.findView(R.id.tv_avdanced);
                    tvAvdanced.setVisibility(Boolean.TRUE.equals(item.isAdvanced()) ? View.VISIBLE : View.GONE);
                    holder.setText(R.id.tv_name, item.getName());
                    holder.findView(R.id.itv_play).setOnClickListener(v -> onPlayButtonClicked(item, v));
                    holder.itemView.setOnClickListener(v -> onVoiceItemClicked(item, v));
                    // Reference comparison, so only the exact selected object gets the highlight
                    // color and check mark.
                    if (selectedVoice == item) {
                        holder.itemView.setBackgroundColor(getResources().getColor(R.color.progress_task));
                        holder.findView(R.id.itv_check).setVisibility(View.VISIBLE);
                    } else {
                        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                        holder.findView(R.id.itv_check).setVisibility(View.GONE);
                    }
                } else if (viewType == 1) {
                    ViewGroup flowAdLayout = (ViewGroup) holder.itemView;
                    // A recycled holder may still hold an earlier ad, so it is emptied before a
                    // new one is shown.
                    flowAdLayout.removeAllViews();
                    showFlowAd(flowAdLayout);
                }
            }

            private void onVoiceItemClicked(VoiceInfo voiceInfo, View view) {
                selectedVoice = voiceInfo;
                // Rebinds every row so the previous selection loses its highlight and the new one
                // gains it.
                voiceAdapter.notifyDataSetChanged();
                updateInfo();
            }

            private void onPlayButtonClicked(VoiceInfo voiceInfo, View view) {
                // Playing a sample also selects that voice.
                playVoice(voiceInfo);
                selectedVoice = voiceInfo;
                voiceAdapter.notifyDataSetChanged();
                updateInfo();
            }
        };
        voiceAdapter.setLayoutId(1, R.layout.activity_list_ad_item);
        voiceAdapter.setLayoutId(0, R.layout.c_activity_tts_voice_item);
        voiceList.setAdapter(voiceAdapter);

        // Comes after the adapter is built because the loaded settings flow on into filterVoices,
        // which writes into voiceAdapter.
        ttsPresenter.loadTtsConfig();

        updateInfo();
    }

    private void onVoiceTypeChecked(RadioGroup group, int checkedId) {
        filterVoices();
    }

    /**
     * Rebuilds the adapter's list from the full voice list according to the checked radio button,
     * and does nothing until settings have loaded; if no known button is checked every ok stays
     * false and the list ends up empty.
     */
    private void filterVoices() {
        if (voiceResult == null || voiceResult.getVoices() == null) return;
        int checkedId = voiceTypeGroup.getCheckedRadioButtonId();
        List<VoiceInfo> voices = new ArrayList<>();
        for (VoiceInfo voice : voiceResult.getVoices()) {
            boolean ok = false;
            if (checkedId == R.id.rb_all) {
                ok = true;
            } else if (checkedId == R.id.rb_male) {
                // Male is "not female", so a voice whose isFemale is null is listed under male.
                ok = !Boolean.TRUE.equals(voice.isFemale());
            } else if (checkedId == R.id.rb_female) {
                ok = Boolean.TRUE.equals(voice.isFemale());
            } else if (checkedId == R.id.rb_child) {
                ok = Boolean.TRUE.equals(voice.isChild());
            } else if (checkedId == R.id.rb_english) {
                ok = Boolean.TRUE.equals(voice.isEnglish());
            } else if (checkedId == R.id.rb_local) {
                ok = Boolean.TRUE.equals(voice.isLocal());
            }
            if (ok) {
                voices.add(voice);
            }
        }

        voiceAdapter.setItems(voices);
        voiceAdapter.notifyDataSetChanged();
    }

    private void onOkClicked(View v) {
        runOnVersionSafeUiThread(this::submitSynthesis);
    }

    /**
     * Kept in a field so onPause and onResume remove the same Runnable instance they post.
     */
    private final Runnable showBannerAdTask = this::showBannerAd;

    private void showBannerAd() {
        showBanner(adLayout);
    }

    /**
     * Confirm action of the login alert raised in onResume: opens login and closes this screen.
     */
    private void onLoginConfirmed(DialogInterface dialogInterface, int i) {
        AccountManager.getInstance().startLoginActivity(CTTSActivity.this);
        finish();
    }

    /**
     * Action of the snackbar shown after a successful submission; it leaves the screen.
     */
    private void onHelpClicked(View view) {
        finish();
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> imptFiles) {

    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {

    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {

    }

    @Override
    public void onSynthesisSubmitted() {
        toastSnackAction(getContentRootView(), getString(R.string.cjyrwcg), getString(R.string.lib_plugins_hd),
                v -> onHelpClicked(v));
    }

    @Override
    public void onVoiceSettingsLoaded(VoiceSettings voiceSettings) {
        this.voiceResult = voiceSettings;
        // The first voice becomes the default selection; an empty or missing list leaves the
        // previous selection as it was.
        if (voiceResult != null && voiceResult.getVoices() != null && voiceResult.getVoices().size() > 0) {
            selectedVoice = voiceResult.getVoices().get(0);
        }

        hideProgressDialog();
        // Filtering and label updates go through runOnSafeUiThread rather than running directly in
        // this callback.
        runOnSafeUiThread(this::onVoicesLoaded);
    }

    private void onVoicesLoaded() {
        filterVoices();
        updateInfo();
    }

    /**
     * Checks in order that settings are loaded, the text is non-empty and within the limit, and a
     * voice is selected; the first failure shows an error, highlights the field and stops,
     * otherwise the text, factors and voice id go to the presenter.
     */
    private void submitSynthesis() {
        if (voiceResult == null) {
            toastError(getString(R.string.sysjjzsb));
            return;
        }

        String text = textInput.getText().toString();
        // Slider progress is centered on 100, so progress 150 gives (150 - 100) / 100.0 = 0.5 and
        // progress 0 gives -1.0.
        double speedFator = (speedSeekBar.getProgress() - 100) / 100.0;
        double volumeFator = (volumeSeekBar.getProgress() - 100) / 100.0;

        if (StringUtils.isEmpty(text)) {
            toastError(R.string.srnrbnwk);
            ViewUtils2.highlight(textInput);
            return;
        }

        // A null or non-positive maxCharCount means no length limit.
        if (voiceResult.getMaxCharCount() != null && voiceResult.getMaxCharCount() > 0 && text.length() > voiceResult.getMaxCharCount()) {
            toastError(getString(R.string.zfscx, voiceResult.getMaxCharCount()));
            ViewUtils2.highlight(textInput);
            return;
        }

        // Keeps both factors within -1 to 1; progress 250 would give 1.5, which becomes 1.
        speedFator = Math.min(1, Math.max(-1, speedFator));
        volumeFator = Math.min(1, Math.max(-1, volumeFator));

        if (selectedVoice == null) {
            toastError(R.string.qxzygys);
            ViewUtils2.highlight(voiceList);
            return;
        }

        ttsPresenter.startTts(text, speedFator, volumeFator, selectedVoice.getId(), getString(R.string.wzzyy));
    }

    /**
     * The descriptor's offset and length pick the sample's slice inside the packaged file;
     * prepare() blocks until the player is ready, and an IOException is only printed.
     */
    private void playAsset(AssetFileDescriptor fdDescription) {
        stopPlayer();

        if (fdDescription != null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(fdDescription.getFileDescriptor(), fdDescription.getStartOffset(), fdDescription.getLength());
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void playVoice(VoiceInfo voiceInfo) {
        // Bundled samples are named from the voice id, so id 7 looks for tts/ae_7.mp3; if openFd
        // fails the demo URL is used instead.
        String assetName = "tts/ae_" + voiceInfo.getId() + ".mp3";
        AssetFileDescriptor fdDescription = null;
        try {
            fdDescription = getAssets().openFd(assetName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (fdDescription != null) {
            playAsset(fdDescription);
            try {
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned, so closing it right after playAsset does not stop playback.
                fdDescription.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        } else {
            String demoUrl = voiceInfo.getDemoUrl();
            if (StringUtils.isEmpty(demoUrl)) return;

            // The cached copy keeps the URL's last path segment with its leading slash, so a URL
            // ending in /a.mp3 maps to the download directory plus /a.mp3; an existing copy is
            // played without downloading again.
            String demoFilePath = PathUtils.getDownloadDir(getApp()).getAbsolutePath() + demoUrl.substring(demoUrl.lastIndexOf("/"));
            File demoFile = new File(demoFilePath);
            if (demoFile.exists()) {
                playFile(demoFile);
                return;
            }

            // The progress dialog covers the download and is hidden on both success and failure;
            // on failure nothing plays.
            showProgressDialog();
            HttpHelper.upload(demoUrl, demoFile, false, false, new DownloadCallback() {
                @Override
                public void onStart(long l) {

                }

                @Override
                public void onProgress(long received, long length) {

                }

                @Override
                public void onFailure(int i, String s, File file) {
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(File file) {
                    playFile(file);
                    hideProgressDialog();
                }
            });
        }
    }

    private void playFile(File mediaFile) {
        stopPlayer();

        if (mediaFile != null && mediaFile.exists()) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(mediaFile.getAbsolutePath());
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and releases any player and then clears the field, so a second call, or one with
     * nothing playing, does nothing.
     */
    private void stopPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    /**
     * Rebuilds the character count, score text and slider labels from the current text, sliders,
     * settings and selected voice; it is called from every listener and from setup, before any
     * settings exist.
     */
    private void updateInfo() {
        int charCount = textInput.getText().length();
        String charCountString = charCount + "";

        VoiceSettings voiceSettings = voiceResult;
        int charCountColor = R.color.lib_common_text_normal;
        if (voiceSettings != null) {
            Integer maxCharCount = voiceSettings.getMaxCharCount();
            if (maxCharCount != null && maxCharCount > 0) {
                // With a limit the count reads like 120/100, and it takes the danger color once
                // the count exceeds the limit.
                charCountString += "/" + maxCharCount;
                if (charCount > maxCharCount) {
                    charCountColor = R.color.lib_common_danger;
                }
            }
        }
        charCountString = getString(R.string.zfslxz, charCountString);
        charCountView.setText(charCountString);
        charCountView.setTextColor(getResources().getColor(charCountColor));

        StringBuilder sb = new StringBuilder();

        double lowScore = 0;
        double normalScore = 0;
        double advancedScore = 0;
        // The rate starts from scorePerChar. Advanced voices use scorePerCharAdvanced instead when
        // it is present. The total is ceil(chars * rate); for example, 101 chars at 0.5 gives
        // 50.5, shown as 51. Nothing is shown until both a voice and settings exist.
        if (selectedVoice != null) {
            if (voiceSettings != null) {
                Double scorePerChar = voiceSettings.getScorePerChar();
                Double scorePerCharAdvanced = voiceSettings.getScorePerCharAdvanced();

                if (scorePerChar != null) {
                    normalScore = scorePerChar;
                    // With no per-character rate at all lowScore stays 0, so the estimate shows 0.
                    lowScore = normalScore;
                }
                if (scorePerCharAdvanced != null) {
                    advancedScore = scorePerCharAdvanced;
                    if (Boolean.TRUE.equals(selectedVoice.isAdvanced())) {
                        lowScore = advancedScore;
                    }
                }

                double totalScore = charCount * lowScore;
                int iv2 = (int) Math.ceil(totalScore);
                String infv2 = getString(R.string.hfdsgjf, iv2);
                sb.append(infv2).append("\n");
                // Both rates are listed whenever present, whichever voice is selected.
                if (scorePerChar != null) {
                    String hfdsdfe_phth = getString(R.string.ptysjfzf, scorePerChar);
                    sb.append(hfdsdfe_phth).append(" ");
                }
                if (scorePerCharAdvanced != null) {
                    String hfdsdfe_jdys = getString(R.string.jpysjfzf, scorePerCharAdvanced);
                    sb.append(hfdsdfe_jdys);
                }
            }
        }

        charScoreView.setText(sb);

        // Progress 100 reads as normal; 130 reads +30 and 70 reads -30, and the volume label below
        // follows the same rule.
        int speedValue1 = speedSeekBar.getProgress() - 100;
        String infv1 = getString(R.string.yusu);
        if (speedValue1 == 0) {
            String zhengc = getString(R.string.zhengc);
            infv1 = infv1 + "(" + zhengc + ")";
        } else {
            infv1 = infv1 + "(";
            if (speedValue1 > 0) {
                infv1 = infv1 + "+";
            }
            infv1 = infv1 + speedValue1 + ")";
        }
        speedLabel.setText(infv1);

        int volumeValue1 = volumeSeekBar.getProgress() - 100;
        String infv2 = getString(R.string.yl2);
        if (volumeValue1 == 0) {
            String zhengc = getString(R.string.zhengc);
            infv2 = infv2 + "(" + zhengc + ")";
        } else {
            infv2 = infv2 + "(";
            if (volumeValue1 > 0) {
                infv2 = infv2 + "+";
            }
            infv2 = infv2 + volumeValue1 + ")";
        }
        volumeLabel.setText(infv2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops preview playback and cancels a banner task still waiting from onResume.
        stopPlayer();
        super.onPause();
        adLayout.removeCallbacks(showBannerAdTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first leaves only one pending banner task; the banner is shown 2000 ms after
        // each resume.
        adLayout.removeCallbacks(showBannerAdTask);
        adLayout.postDelayed(showBannerAdTask, 2000);

        // While not logged in, each resume raises an alert whose confirm action opens login and
        // finishes this screen.
        if (app.isNotLoggedIn()) {
            alert(R.string.lib_common_ts, R.string.lib_plugins_qxdlzh, R.string.lib_plugins_qdl,
                    (dialogInterface, i) -> onLoginConfirmed(dialogInterface, i));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
