/*
 * Binds each row of the concatenation list for CConcatenationActivity, which owns the list and its
 * order. File rows take their text from the MediaItem and send up and down taps back to the
 * activity with the row's position. Ad rows hand their own view to the activity to fill.
 */
package app.remote.records;

import android.view.ViewGroup;

import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.activity.CConcatenationActivity;
import com.garrolix.vcompress.kit.R;

import java.io.File;

import adapter.BaseListAdapter;
import app.transcode.MediaItem;
import holder.ViewHolder;
import utils.StringUtils;
import utils.TimeFormatter;

/**
 * Rows of the video concatenation list: type 0 is one file (name, duration and first video size,
 * with move up / move down buttons), type 1 an ad row.
 */
public class ConcatListAdapter extends BaseListAdapter<MediaItem> {

    private CConcatenationActivity activity;

    public ConcatListAdapter(CConcatenationActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void bind(ViewHolder holder, MediaItem item, int position, int viewType) {
        switch (viewType) {
            case 0: {
                // For a clip whose first video is 1920 by 1080, info is the formatted duration
                // followed by ", 1920x1080". With no video stream, only the duration shows.
                String info = TimeFormatter.formatTime(item.getDurationSecond());
                if (item.getVideos().size() > 0) {
                    MediaInfo.VideoInfo videoInfo = item.getVideos().get(0);
                    info += StringUtils.format(", %dx%d", videoInfo.getWidth(), videoInfo.getHeight());
                }
                holder.setText(R.id.tv_name, new File(item.getFilePath()).getName());
                holder.setText(R.id.tv_info, info);
                // The listeners are set again on every bind, so a reused row reports its current
                // position and not the one it was first built for.
                holder.getView(R.id.itv_up).setOnClickListener(v -> activity.moveUp(position));
                holder.getView(R.id.itv_down).setOnClickListener(v -> activity.moveDown(position));
                break;
            }
            case 1: {
                ViewGroup adView = (ViewGroup) holder.getItemView();
                // Empties a reused ad row before the activity adds a new ad to it.
                adView.removeAllViews();
                activity.showFlowAd(adView);
                break;
            }
        }
    }
}
