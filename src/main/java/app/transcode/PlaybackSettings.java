package app.transcode;

import com.alibaba.fastjson.JSONObject;

import adapter.BaseListAdapter;

/**
 * One online-extract row: a MediaSource plus whether it is selected, its status (1 queued, 2
 * running, 3 done, 4 failed, 5 stopped) and its progress (bytes downloaded, or seconds recorded
 * for a live source). Both constructors start with playable true, status 1, and everything else
 * zero or false.
 */
public class PlaybackSettings extends MediaSource implements BaseListAdapter.AttemptCounter
{
    private int type;
    private boolean selected;
    private boolean playable;
    private double recordedSeconds;
    private long downloadedBytes;
    private int status;

    public PlaybackSettings()
    {
        type = 0;
        selected = false;
        playable = true;
        recordedSeconds = 0;
        downloadedBytes = 0;
        status = 1;
    }

    /**
     * The source fields come from jSONObject through the parent constructor. The playback options
     * here are not read from it.
     */
    public PlaybackSettings(JSONObject jSONObject)
    {
        super(jSONObject);
        type = 0;
        selected = false;
        playable = true;
        recordedSeconds = 0;
        downloadedBytes = 0;
        status = 1;
    }

    @Override
    public int getType()
    {
        return type;
    }

    public long getDownloadedBytes()
    {
        return downloadedBytes;
    }

    public double getRecordedSeconds()
    {
        return recordedSeconds;
    }

    public int getStatus()
    {
        return status;
    }

    public boolean isPlayable()
    {
        return playable;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setDownloadedBytes(long downloadedBytes)
    {
        this.downloadedBytes = downloadedBytes;
    }

    public void setRecordedSeconds(double recordedSeconds)
    {
        this.recordedSeconds = recordedSeconds;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
