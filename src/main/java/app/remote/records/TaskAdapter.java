/*
 * Binds transcoding task rows from TranscodeOptions in a single-layout CommonAdapter. Each row
 * shows the output file's name and a display path, the source file name, an extension tag, video
 * and audio summaries, and a status area built from a status code from 1 to 5 with its own text,
 * color, progress bar and date. Deleting logs an analytics event and asks for confirmation. On
 * confirm it marks the task with status 5, removes it from this adapter's list and from the app's
 * task list, and redraws. Playing shows a progress dialog and picks the file to open on a
 * background thread.
 */
package app.remote.records;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.vcompress.activity.CBaseActivity;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import app.media.item.MediaEntry;
import app.transcode.TranscodeOptions;
import adapter.CommonAdapter;
import analytics.Analytics;
import holder.ViewHolder;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import storage.PathUtils;

import java.io.File;
import java.util.Date;

/**
 * 任务适配器
 */
public class TaskAdapter extends CommonAdapter<TranscodeOptions> {

    private CBaseActivity activity;

    public TaskAdapter(CBaseActivity activity, int layoutId) {
        super(activity, layoutId);
        this.activity = activity;
    }

    @Override
    public void bind(ViewHolder holder, TranscodeOptions item, int position) {
        ProgressBar pb_task = holder.getView(R.id.pb_task);
        TextView tv_status = holder.getView(R.id.tv_status);
        ViewGroup ll_date = holder.getView(R.id.ll_date);
        TextView tv_date = holder.getView(R.id.tv_date);
        TextView tv_vinfo = holder.getView(R.id.tv_vinfo);
        TextView tv_ainfo = holder.getView(R.id.tv_ainfo);
        TextView tv_format = holder.getView(R.id.tv_format);
        View itv_delete = holder.getView(R.id.itv_delete);
        View itv_play = holder.getView(R.id.itv_play);

        // The listener is attached on every bind even when the icon is hidden. Only the visibility
        // depends on the status.
        itv_delete.setOnClickListener(v -> {
            onDeleteClicked(item, v);
        });
        // Delete is offered only for status codes 1 and 2.
        itv_delete.setVisibility(item.getStatus() == 1 || item.getStatus() == 2 ? View.VISIBLE : View.GONE);

        // The play icon depends only on the application's state being 0, not on the task's status.
        itv_play.setVisibility(this.activity.getApp().getState() == 0 ? View.VISIBLE : View.GONE);
        itv_play.setOnClickListener(v -> {
            onPlayClicked(item, v);
        });

        // The source path is wrapped as a File so its name can be shown below.
        File inputFile = new File(item.getInputFile());
        // 输出文件
        File dstFile = item.getFile();
        // 显示在界面的绝对路径
        String infoPath = dstFile.getAbsolutePath().replace(
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                this.context.getString(R.string.sjcc));
        // Every occurrence of the external-storage root in the output path was replaced by the
        // sjcc string, and here percent escapes are decoded as UTF-8. For example, with root
        // /storage/emulated/0, the path /storage/emulated/0/Movies/a%20b.mp4 becomes the sjcc text
        // followed by /Movies/a b.mp4.
        infoPath = StringUtils.urlDecode(infoPath, "UTF-8");

        holder.setText(R.id.tv_name, dstFile.getName());
        holder.setText(R.id.tv_path, infoPath);
        holder.setText(R.id.tv_srcName, inputFile.getName());

        // The tag text and its color both come from the output file's extension. An unknown
        // extension gets color 0, which is transparent.
        String format = FileUtils.getExtension(dstFile.getName());
        Integer color = PathUtils.FORMAT_COLORS.get(format.toUpperCase().trim());
        if (color == null) {
            color = 0;
        }

        tv_format.setText(format);
        tv_format.setBackgroundColor(color);

        // 视频信息，未知项显示为默认提示
        String codecStr = "<" + this.activity.getString(R.string.xttj) + ">";
        String widthStr = "<" + this.activity.getString(R.string.xttj) + ">";
        String heightStr = "<" + this.activity.getString(R.string.xttj) + ">";
        String rateStr = "<" + this.activity.getString(R.string.xttj) + ">";
        String bitrateStr = "<" + this.activity.getString(R.string.xttj) + ">";
        if (StringUtils.isNotEmpty(item.getVideoCodec())) {
            codecStr = item.getVideoCodec();
        }
        if (item.getWidth() > 0) {
            widthStr = item.getWidth() + "";
        }
        if (item.getHeight() > 0) {
            heightStr = item.getHeight() + "";
        }
        if (item.getFrameRate() > 0) {
            rateStr = StringUtils.format("%.2f", item.getFrameRate());
        }
        if (item.getVideoBitrate() > 0) {
            bitrateStr = item.getVideoBitrate() + "";
        }

        String vinfo = "";
        vinfo += codecStr;
        vinfo += ", ";
        vinfo += widthStr;
        vinfo += "x";
        vinfo += heightStr;
        vinfo += ", ";
        vinfo += rateStr;
        vinfo += "fps";
        vinfo += ", ";
        vinfo += bitrateStr;
        vinfo += " kbps";

        codecStr = "<" + this.activity.getString(R.string.xttj) + ">";
        if (StringUtils.isNotEmpty(item.getAudioCodec())) {
            codecStr = item.getAudioCodec();
        }
        // As in the video block, the variables are reused: bitrateStr holds the sample rate here
        // and rateStr the audio bitrate, so each label follows the right value.
        bitrateStr = "<" + this.activity.getString(R.string.xttj) + ">";
        if (item.getSampleRate() > 0) {
            bitrateStr = item.getSampleRate() + "";
        }
        rateStr = "<" + this.activity.getString(R.string.xttj) + ">";
        if (item.getAudioBitrate() > 0) {
            rateStr = item.getAudioBitrate() + "";
        }

        String ainfo = "";
        ainfo += codecStr;
        ainfo += ", ";
        ainfo += bitrateStr;
        ainfo += " HZ";
        ainfo += ", ";
        ainfo += rateStr;
        ainfo += "kbps";
        ainfo += ", ";
        ainfo += Format.getChannelLayoutString(this.activity, item.getChannelLayout());//声道

        tv_vinfo.setText(vinfo);
        tv_ainfo.setText(ainfo);

        // getProgress() is treated as a 0..1 fraction and clamped to 0..100. For example, 0.456
        // gives 45.6: the bar shows 45 because the int cast truncates, and the status text reads
        // 45.60%.
        double progressF = item.getProgress() * 100;
        if (progressF < 0) {
            progressF = 0;
        } else if (progressF > 100) {
            progressF = 100;
        }

        pb_task.setProgress((int) progressF);
        // The bar is visible only for status 2. Case 3 below turns it back on and fills it to 100.
        pb_task.setVisibility(item.getStatus() == 2 ? View.VISIBLE : View.GONE);

        String status_str = null;
        // The default color and the hidden date are reset on every bind, so a reused row does not
        // keep a finished task's date or color.
        int color1 = this.context.getResources().getColor(R.color.lib_common_text_sub);
        ll_date.setVisibility(View.GONE);

        int status = item.getStatus();
        // Codes 1 to 5 map to the ddzh, percentage, zhcg, zhsb and yqx texts. Only 3 adds a date,
        // and only 4 appends the task's log.
        switch (status) {
            case 1: {
                status_str = this.context.getString(R.string.ddzh);
                break;
            }
            case 2: {
                // This uses the clamped value, so a raw progress of 1.2 still prints 100.00%.
                status_str = StringUtils.format("%.2f%%", progressF);
                color1 = this.context.getResources().getColor(R.color.text_converting);
                break;
            }
            case 3: {
                status_str = this.context.getString(R.string.zhcg);
                color1 = this.context.getResources().getColor(R.color.lib_common_success);
                // The create time is passed to Date, so it is read as milliseconds since the
                // epoch.
                tv_date.setText(StringUtils.formatDate(new Date(item.getCreateTime())));
                ll_date.setVisibility(View.VISIBLE);
                pb_task.setVisibility(View.VISIBLE);
                pb_task.setProgress(100);
                break;
            }
            case 4: {
                status_str = this.context.getString(R.string.zhsb) + "(" + item.getLog() + ")";
                color1 = this.context.getResources().getColor(R.color.text_warn);
                break;
            }
            case 5: {
                status_str = this.context.getString(R.string.yqx);
                color1 = this.context.getResources().getColor(R.color.text_warn);
                break;
            }
        }

        // A status outside 1 to 5 leaves status_str null. The text then keeps whatever it held
        // before, while the color still resets to lib_common_text_sub.
        if (status_str != null) {
            tv_status.setText(status_str);
        }
        tv_status.setTextColor(color1);
    }

    private void onDeleteClicked(TranscodeOptions entry, View v) {
        confirmDelete(entry);
    }

    private void onPlayClicked(TranscodeOptions entry, View v) {
        startPlay(entry);
    }

    /**
     * The task is marked 5, the same code bind shows as yqx. It is then removed from this
     * adapter's list, which List.remove matches by equals, and from the app's list, and all rows
     * are redrawn. The dialog arguments are not used.
     */
    private void deleteTask(TranscodeOptions ts, DialogInterface vv, int c) {
        ts.setStatus(5);
        this.getItems().remove(ts);
        this.activity.getApp().removeTask(ts);
        notifyDataSetChanged();
    }


    /**
     * Runs on the background thread from startPlay. A finished task (status 3) opens the file that
     * PathUtils.toLocalFile derives from its MediaEntry, titled with the entry's display name. Any
     * other status opens the source file, titled with its file name. Either way, the dialog opened
     * by startPlay is then closed.
     */
    private void launchPlayer(TranscodeOptions entry, MediaEntry mediaEntry, File file) {
        if (entry.getStatus() == 3) {
            File dstDir = PathUtils.toLocalFile(this.context, mediaEntry);
            XgmPlayerActivity.startWithSourceAndTitle(this.activity, dstDir.getAbsolutePath(), mediaEntry.getDisplayName());
        } else {
            XgmPlayerActivity.startWithSourceAndTitle(this.activity, file.getAbsolutePath(), file.getName());
        }
        this.activity.hideProgressDialog();
    }

    private void confirmDelete(TranscodeOptions entry) {
        // The event is logged when the dialog opens, before and regardless of the user's answer.
        Analytics.getInstance().logEvent(this.activity.getApp(), "btn_delete_task");
        this.activity.alert(R.string.ts,
                R.string.qdscdqrwm,
                R.string.qd,
                (vv, c) -> {
                    deleteTask(entry, vv, c);
                }, R.string.qx);
    }

    /**
     * 播放
     */
    private void startPlay(TranscodeOptions entry) {
        File inputFile = new File(entry.getInputFile());
        // The MediaEntry is read before the thread starts. launchPlayer uses it only when the
        // status is 3.
        MediaEntry mediaEntry = entry.getEntry();
        // A missing input file returns silently, except for finished tasks, which play their
        // output.
        if (entry.getStatus() != 3 && !inputFile.exists()) {
            return;
        }

        // The try covers showing the dialog and scheduling the work. An exception there is
        // printed, and play goes no further.
        try {
            this.activity.showProgressDialog();
            ThreadUtils.runInBackground(() -> {
                launchPlayer(entry, mediaEntry, inputFile);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
