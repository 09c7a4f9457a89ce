/*
 * Lists the tracks of one media file as MediaConfig rows and lets the user play or delete each
 * track. bind fills three row types: a track row with its codec, sample rate, bitrate and channel
 * layout; a flow-ad slot that the activity fills; and a header with the file name, the track count
 * and a remove button. Playing first checks that the file exists, then shows a progress dialog and
 * builds the player command on a background thread. Deleting waits for the user to confirm in an
 * alert and then passes the item's id to the activity's deleteMedia.
 */
package app.remote.records;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.vcompress.activity.CAudioRemoveActivity;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import app.transcode.MediaConfig;
import adapter.BaseListAdapter;
import holder.ViewHolder;
import utils.StringUtils;
import utils.ThreadUtils;
import storage.PathUtils;

import java.io.File;

/**
 * 删除音轨适配器
 */
public class AudioRemoveAdapter extends BaseListAdapter<MediaConfig> {

    /**
     * The concrete activity is kept alongside the base adapter's context because bind and the
     * handlers call its showFlowAd, alert, deleteMedia, toast and progress-dialog methods.
     */
    private CAudioRemoveActivity activity;

    public AudioRemoveAdapter(CAudioRemoveActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void bind(ViewHolder holder, MediaConfig item, int position, int type) {
        // The view type passed in by BaseListAdapter chooses what is filled: 0 is a track, 1 an ad
        // container and 2 the file header.
        switch (type) {
            case 0: {
                TextView tv_name = holder.getView(R.id.tv_name);
                TextView tv_ainfo = holder.getView(R.id.tv_ainfo);
                TextView tv_format = holder.getView(R.id.tv_format);
                View itv_play = holder.getView(R.id.itv_play);
                View rl_item = holder.getView(R.id.rl_item);
                View itv_icon = holder.getView(R.id.itv_icon);

                // Each part that is unknown prints as <nil>, and the parts are joined with ", " in
                // this order: codec, sample rate with HZ, bitrate with kbps, then channel layout.
                // For example, codec aac with rate 44100 starts the line as "aac, 44100 HZ, ".
                String signStr = ", ";
                // 音频信息
                String ainfo = "";
                // 编码
                String as1 = "<nil>";
                if (StringUtils.isNotEmpty(item.getCodec())) {
                    as1 = item.getCodec();
                }
                ainfo += as1;
                ainfo += signStr;
                // 采样率
                String as2 = "<nil>";
                if (item.getSampleRate() > 0) {
                    as2 = "" + item.getSampleRate();
                }
                ainfo += as2;
                ainfo += " HZ";
                ainfo += signStr;
                //码率
                String as3 = "<nil>";
                if (item.getBitrate() > 0) {
                    // The bitrate is divided by 1000 to match the kbps label. A zero or negative
                    // bitrate keeps <nil>.
                    as3 = "" + item.getBitrate() / 1000;
                }
                ainfo += as3;
                ainfo += "kbps";
                ainfo += signStr;
                //声道
                ainfo += Format.getChannelLayoutString(this.activity, item.getChannelLayout());

                // A format with no entry in FORMAT_COLORS falls back to 0, which is a fully
                // transparent tag background.
                Integer color = PathUtils.FORMAT_COLORS.get(item.getFormat().toUpperCase());
                if (color == null) {
                    color = 0;
                }

                tv_name.setText(this.context.getString(R.string.ygxh, item.getSequence()));
                tv_ainfo.setText(ainfo);
                tv_format.setText("Audio");
                tv_format.setBackgroundColor(color);

                // Both branches set a value, so a reused row never keeps an earlier item's
                // highlight or check icon.
                rl_item.setBackgroundColor(item.isSelected() ? this.activity.getResources().getColor(R.color.list_item_selected) : 0);
                itv_icon.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                itv_play.setOnClickListener(v -> {
                    onPlayClicked(item, v);
                });
                break;
            }
            case 1: {
                ViewGroup ll_ad = (ViewGroup) holder.getItemView();
                // Clearing the container first keeps a reused ad row from holding the previous ad
                // views as well as the new one.
                ll_ad.removeAllViews();
                this.activity.showFlowAd(ll_ad);
                break;
            }
            case 2: {
                holder.setText(R.id.tv_title, item.getFileName());
                holder.setText(R.id.tv_tracks, this.context.getString(R.string.jgyg, item.getTrackCount()));
                holder.getView(R.id.itv_remove).setOnClickListener(v -> {
                    onDeleteClicked(item, v);
                });
                break;
            }
        }
    }

    private void onDeleteClicked(MediaConfig entry, View v) {
        confirmDelete(entry);
    }

    private void onPlayClicked(MediaConfig entry, View v) {
        startPlay(entry);
    }

    /**
     * The dialog and the button index from the alert are ignored. Only the track's id reaches the
     * activity.
     */
    private void removeTrack(MediaConfig ts, DialogInterface vv, int c) {
        this.activity.deleteMedia(ts.getId());
    }

    /**
     * Runs on the background thread started by startPlay. It fills the script template with the
     * file path and the track sequence, encrypts the result and opens the player titled with the
     * same sequence. It then closes the dialog that startPlay opened.
     */
    private void launchPlayer(MediaConfig entry) {
        String cmd = StringUtils.format(
                PathUtils.getScript("audio_remove_script_1"),
                entry.getFilePath(),
                entry.getSequence());

        String crypto_cmd = CryptoUtils.encryptString(cmd);
        XgmPlayerActivity.startWithTitleAndData(this.activity, crypto_cmd, this.activity.getString(R.string.ygxh, entry.getSequence()));
        this.activity.hideProgressDialog();
    }

    /**
     * Nothing is deleted unless the positive button is pressed. The negative button gets no
     * listener here.
     */
    private void confirmDelete(MediaConfig entry) {
        activity.alert(R.string.ts,
                R.string.qdsczgrwm,
                R.string.qd,
                (vv, c) -> {
                    removeTrack(entry, vv, c);
                }, R.string.qx);
    }

    /**
     * 播放
     */
    private void startPlay(MediaConfig entry) {
        String path = entry.getFilePath();
        // isMissingFile has already shown its toast for a missing file, so returning here skips
        // both the dialog and the background work.
        if (isMissingFile(path)) {
            return;
        }

        this.activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> {
            launchPlayer(entry);
        });
    }

    /**
     * 此文件已被清理或已删除
     */
    public boolean isMissingFile(String filePath) {
        File file = new File(filePath);
        boolean missing = !file.exists();
        if (missing) {
            this.activity.toast(R.string.wjybqlhsc);
        }
        return missing;
    }
}
