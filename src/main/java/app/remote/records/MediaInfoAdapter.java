/*
 * Binds OutputFormat rows for choosing a format. Type 0 shows the format's name, a video summary,
 * an audio summary, a colored extension tag, and selection and recommendation markers. Type 1
 * shows only a title, and type 2 is a container the activity fills with a flow ad. Selection is
 * kept on the items themselves: selectItem flags one position and clears the rest, and getSelected
 * scans for the first flagged item.
 */
package app.remote.records;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrolix.vcompress.activity.CBaseActivity;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import app.transcode.OutputFormat;
import adapter.BaseListAdapter;
import holder.ViewHolder;
import utils.StringUtils;
import storage.PathUtils;

/**
 * 媒体信息适配器
 */
public class MediaInfoAdapter extends BaseListAdapter<OutputFormat> {

    private CBaseActivity activity;

    public MediaInfoAdapter(CBaseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void bind(ViewHolder holder, OutputFormat item, int position, int type) {
        // The view type from BaseListAdapter picks the row: 0 a full format row, 1 a title, 2 an
        // ad slot.
        switch (type) {
            case 0: {
                TextView tv_name = holder.getView(R.id.tv_name);
                TextView tv_vinfo = holder.getView(R.id.tv_vinfo);
                TextView tv_ainfo = holder.getView(R.id.tv_ainfo);
                TextView tv_format = holder.getView(R.id.tv_format);
                ImageView iv_selected = holder.getView(R.id.iv_selected);
                TextView tv_recommend = holder.getView(R.id.tv_recommend);
                View rl_item = holder.getView(R.id.rl_item);
                View itv_icon = holder.getView(R.id.itv_icon);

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
                if (item.getVideoFramerate() > 0) {
                    rateStr = StringUtils.format("%.2f", item.getVideoFramerate());
                }
                if (item.getVideoBitrate() > 0) {
                    bitrateStr = item.getVideoBitrate() + "";
                }

                // Worked example: h264, 1920, 1080, frame rate 29.97 and bitrate 4000 join as
                // "h264, 1920x1080, 29.97fps, 4000 kbps". The frame rate uses the %.2f pattern,
                // and the video bitrate is printed unchanged, not divided.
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

                // The video variables are reused for audio. bitrateStr now holds the sample rate
                // and rateStr the audio bitrate, so the HZ and kbps labels below match the values
                // placed before them.
                codecStr = "<" + this.activity.getString(R.string.xttj) + ">";
                if (StringUtils.isNotEmpty(item.getAudioCodec())) {
                    codecStr = item.getAudioCodec();
                }
                bitrateStr = "<" + this.activity.getString(R.string.xttj) + ">";
                if (item.getAudioSamplerate() > 0) {
                    bitrateStr = item.getAudioSamplerate() + "";
                }
                rateStr = "<" + this.activity.getString(R.string.xttj) + ">";
                if (item.getAudioBitrate() > 0) {
                    rateStr = item.getAudioBitrate() + "";
                }

                // The audio line ends with the channel-layout text from Format. For example, aac,
                // 48000 and 192 give "aac, 48000 HZ, 192kbps, " followed by that text.
                String ainfo = "";
                ainfo += codecStr;
                ainfo += ", ";
                ainfo += bitrateStr;
                ainfo += " HZ";
                ainfo += ", ";
                ainfo += rateStr;
                ainfo += "kbps";
                ainfo += ", ";
                ainfo += Format.getChannelLayoutString(this.activity, item.getAudioChannels());//声道

                // The extension is upper-cased and trimmed before the lookup, so " mp4" and "MP4"
                // use the same color. An unknown extension falls back to 0, which is transparent.
                Integer color = PathUtils.FORMAT_COLORS.get(item.getExtension().toUpperCase().trim());
                if (color == null) {
                    color = 0;
                }

                tv_name.setText(item.formatInfo(this.activity));
                tv_vinfo.setText(vinfo);
                tv_ainfo.setText(ainfo);
                tv_format.setText(item.getExtension());
                tv_format.setBackgroundColor(color);

                // Every view that depends on selection is set in both branches, so a reused row
                // shows only the current item's state.
                rl_item.setBackgroundColor(item.isSelected() ? this.activity.getResources().getColor(R.color.list_item_selected) : 0);
                iv_selected.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                itv_icon.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                // The recommendation badge follows isRecommended alone and does not depend on
                // selection.
                tv_recommend.setVisibility(item.isRecommended() ? View.VISIBLE : View.GONE);
                break;
            }
            case 1: {
                holder.setText(R.id.tv_title, item.getName());
                break;
            }
            case 2: {
                ViewGroup ll_ad = (ViewGroup) holder.getItemView();
                // Old views are removed before the ad is requested, so a reused ad row does not
                // keep the previous ad's views.
                ll_ad.removeAllViews();
                this.activity.showFlowAd(ll_ad);
                break;
            }
        }
    }

    /**
     * This returns the first item flagged isSelected, or null when none is flagged.
     */
    public OutputFormat getSelected() {
        for (int i = 0; i < this.items.size(); i++) {
            OutputFormat mi = this.items.get(i);
            if (mi.isSelected()) {
                return mi;
            }
        }
        return null;
    }

    /**
     * Exactly the item at pos becomes selected and every other item is cleared. An out-of-range pos
     * clears them all.
     */
    public void selectItem(int pos) {
        for (int i = 0; i < this.items.size(); i++) {
            OutputFormat mi = this.items.get(i);
            mi.setSelected(pos == i);
        }
    }

}
