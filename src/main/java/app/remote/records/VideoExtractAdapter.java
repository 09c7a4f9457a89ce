/*
 * Binds PlaybackSettings rows for URL tasks that download or record. Type 0 shows the URL, an
 * estimated size with a mode text, a fixed FLV tag, a play button for playable items, and a status
 * line whose text and color follow codes 1 to 5. Type 1 is an ad container the activity fills.
 * Stopping asks for confirmation and then sets status 5 and redraws. Playing shows a progress
 * dialog and, on a background thread, builds either an http(s) command with headers, cookies,
 * referer and method, or a local-file command. It encrypts the command and opens the player with
 * it.
 */
package app.remote.records;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.vcompress.activity.CVideoExtractActivity;
import com.garrolix.vcompress.kit.R;

import app.transcode.PlaybackSettings;
import adapter.BaseListAdapter;
import logging.Logger;
import holder.ViewHolder;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;
import storage.PathUtils;

import java.util.Map;

/**
 * 视频提取、下载适配器
 */
public class VideoExtractAdapter extends BaseListAdapter<PlaybackSettings> {

    /**
     * The logger records only the length of each built command.
     */
    private final static Logger log = Logger.getLogger(VideoExtractAdapter.class);
    private CVideoExtractActivity activity;

    public VideoExtractAdapter(CVideoExtractActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void bind(ViewHolder holder, PlaybackSettings item, int position, int type) {
        switch (type) {
            case 0: {
                TextView tv_name = holder.getView(R.id.tv_name);
                TextView tv_info = holder.getView(R.id.tv_info);
                TextView tv_status = holder.getView(R.id.tv_status);
                TextView tv_format = holder.getView(R.id.tv_format);
                View itv_play = holder.getView(R.id.itv_play);
                View rl_item = holder.getView(R.id.rl_item);
                View itv_delete = holder.getView(R.id.itv_delete);

                // 任务大小
                String sizeStr = "<nil>";
                // The size is formatted only when the length is positive. Otherwise it stays
                // <nil>.
                if (item.getLength() > 0) {
                    sizeStr = FileUtils.formatSize(item.getLength());
                }
                // The mode text defaults to xzms and becomes lzms when the item is online. It is
                // shown together with the size through yjdx.
                String liveStr = this.context.getString(R.string.xzms);
                if (item.isOnline()) {
                    liveStr = this.context.getString(R.string.lzms);
                }

                tv_name.setText(item.getUrl());
                tv_info.setText(this.context.getString(R.string.yjdx, sizeStr, liveStr));

                Integer color = PathUtils.FORMAT_COLORS.get("");
                if (color == null) {
                    color = 0;
                }

                // The tag text is FLV for every row, whatever the URL.
                tv_format.setText("FLV");
                tv_format.setBackgroundColor(color);

                // Both branches set the background, so a reused row does not keep another item's
                // highlight.
                rl_item.setBackgroundColor(item.isSelected() ? this.activity.getResources().getColor(R.color.list_item_selected) : 0);
                itv_play.setOnClickListener(v -> {
                    onPlayClicked(item, v);
                });
                if (item.isPlayable()) {
                    itv_play.setVisibility(View.VISIBLE);
                } else {
                    itv_play.setVisibility(View.GONE);
                }

                // The delete icon is made visible on every bind and hidden only for status 3, 4
                // and 5. Status 1, 2 and any other value keep it.
                itv_delete.setVisibility(View.VISIBLE);

                String statusStr = null;
                int color1 = this.context.getResources().getColor(R.color.lib_common_text_sub);
                switch (item.getStatus()) {
                    case 1: {
                        statusStr = this.context.getString(R.string.ddzh);
                        break;
                    }
                    case 2: {
                        // While running, an online item shows its recorded time through
                        // TimeFormatter, and any other item shows its downloaded bytes as a
                        // formatted size.
                        if (item.isOnline()) {
                            statusStr = this.context.getString(R.string.ylz, TimeFormatter.formatTime(item.getRecordedSeconds()));
                        } else {
                            statusStr = this.context.getString(R.string.yxz, FileUtils.formatSize(item.getDownloadedBytes()));
                        }
                        break;
                    }
                    case 3: {
                        statusStr = this.context.getString(R.string.zhcg);
                        color1 = this.context.getResources().getColor(R.color.colorPrimary);
                        itv_delete.setVisibility(View.GONE);
                        break;
                    }
                    case 4: {
                        statusStr = this.context.getString(R.string.zhsb);
                        color1 = this.context.getResources().getColor(R.color.text_warn);
                        itv_delete.setVisibility(View.GONE);
                        break;
                    }
                    case 5: {
                        statusStr = this.context.getString(R.string.yqx);
                        color1 = this.context.getResources().getColor(R.color.text_warn);
                        itv_delete.setVisibility(View.GONE);
                        break;
                    }
                }

                // The status word is wrapped in the tqzt string, and the color chosen in the
                // switch is applied.
                tv_status.setText(this.context.getString(R.string.tqzt, statusStr));
                tv_status.setTextColor(color1);

                // Although the icon is named for deleting, its click asks to stop the task. The
                // task stays in the list with status 5.
                itv_delete.setOnClickListener(v -> {
                    onStopClicked(item, v);
                });

                break;
            }
            case 1: {
                // Old views are removed so a reused ad row holds only the new ad.
                ViewGroup ll_ad = (ViewGroup) holder.getItemView();
                ll_ad.removeAllViews();
                this.activity.showFlowAd(ll_ad);
            }
        }
    }

    private void onPlayClicked(PlaybackSettings entry, View v) {
        startPlay(entry);
    }

    private void onStopClicked(PlaybackSettings map, View v) {
        confirmStop(map);
    }

    private void stopTask(PlaybackSettings ts, DialogInterface vv, int c) {
        // This calls setStatus(5) and rebinds all rows. The dialog is not touched here.
        ts.setStatus(5);
        notifyDataSetChanged();
    }

    /**
     * 打开播放器进行视频播放
     */
    private void runPlayerScript(PlaybackSettings entry) {
        // sb collects the request headers and sb1 the cookie string, and both fill the http
        // template below.
        StringBuilder sb = new StringBuilder();
        StringBuilder sb1 = new StringBuilder();
        String method = entry.getMimeType();
        String referer = entry.getReferer();
        Map<String, String> header = entry.getHeaders();
        // Each header becomes name:value followed by the four literal characters \r\n, not a real
        // line break, because the backslashes are escaped in the Java source. For example,
        // {User-Agent=X} gives User-Agent:X\r\n as text. The order follows the map's key
        // iteration.
        if (null != header && header.size() > 0) {
            for (String c : header.keySet()) {
                sb.append(c).append(":").append(header.get(c)).append("\\r\\n");
            }
        }
        if (StringUtils.isNotEmpty(entry.getCookies())) {
            sb1.append(entry.getCookies());
        }
        // If getMimeType is empty, the method slot falls back to GET, and an empty referer becomes
        // "".
        if (StringUtils.isEmpty(method)) {
            method = "GET";
        }
        if (StringUtils.isEmpty(referer)) {
            referer = "";
        }
        String url = entry.getUrl();

        String cmd = "";
        if (url.toLowerCase().trim().startsWith("http")) {
            // http(s)协议
            String play_script = PathUtils.getScript("player_script_4");
            cmd = StringUtils.format(
                    play_script,
                    sb.toString(),
                    sb1.toString(),
                    referer,
                    method,
                    entry.getUrl());
        } else {
            // 本地文件
            String play_script = PathUtils.getScript("play_script_1");
            // For a non-http URL, only the URL fills the template, and headers, cookies, referer
            // and method are not used.
            cmd = StringUtils.format(
                    play_script,
                    entry.getUrl());
        }
        log.debug("cmd length = " + cmd.length());
        // The player receives only the encrypted command. The plain form is not written to the
        // debug log above.
        String crypto_cmd = CryptoUtils.encryptString(cmd);
        XgmPlayerActivity.startWithTitleAndData(this.activity, crypto_cmd, this.activity.getString(R.string.zxbf));
        // This closes the progress dialog that startPlay opened before handing this method off to
        // ThreadUtils.runInBackground.
        this.activity.hideProgressDialog();
    }

    /**
     * Only the positive button of the alert calls stopTask. The negative button gets no listener
     * here.
     */
    private void confirmStop(PlaybackSettings entry) {
        activity.alert(R.string.ts,
                R.string.qdtzzgrwm,
                R.string.qd,
                (vv, c) -> {
                    stopTask(entry, vv, c);
                }, R.string.qx);
    }

    /**
     * 播放
     */
    private void startPlay(PlaybackSettings entry) {
        // An empty URL returns before any dialog is shown, so there is nothing to close later.
        if (StringUtils.isEmpty(entry.getUrl())) {
            return;
        }

        // The dialog is shown on the calling thread before the work moves to the background, and
        // runPlayerScript closes it once the player has been started.
        this.activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> {
            runPlayerScript(entry);
        });
    }
}
