/*
 * List row that copies a MediaInfo's audio list, file path, duration and video list through
 * MediaInfo's own setters. It starts with row type 0 and no label. mediaInfo must not be null.
 */
package app.transcode;

import com.garrolix.media.MediaInfo;

import adapter.BaseListAdapter;

public class MediaItem extends MediaInfo implements BaseListAdapter.AttemptCounter
{
    private int type;
    private String label;

    public MediaItem()
    {
        type = 0;
        label = null;
    }

    public MediaItem(MediaInfo mediaInfo)
    {
        label = null;
        type = 0;

        // The lists are passed through setAudios and setVideos as the source's getters return
        // them.
        setAudios(mediaInfo.getAudios());
        setFilePath(mediaInfo.getFilePath());
        setDurationSecond(mediaInfo.getDurationSecond());
        setVideos(mediaInfo.getVideos());
    }

    /**
     * Always 0, since no code here assigns type any other value.
     */
    @Override
    public int getType()
    {
        return type;
    }
}
