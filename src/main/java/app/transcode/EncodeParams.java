package app.transcode;

import com.garrolix.media.MediaInfo;

import adapter.BaseListAdapter;

/**
 * Encoding options row for a list adapter. Defaults are speed 1, enabled true, maxDuration and
 * maxSize 20, and start and end time 0. Other numbers start at 0 and strings at null.
 */
public class EncodeParams implements BaseListAdapter.AttemptCounter
{
    private String name;
    private int width;
    private int height;
    private int sampleRate;
    private double volume;
    private String format;
    private int channelCount;
    private int bitrate;
    private int frameRate;
    private int codecLevel;
    private double startTime;
    private double maxDuration;
    private double maxSize;
    private double endTime;
    private boolean enabled;
    private double speed;
    private int type;

    public EncodeParams()
    {
        name = null;
        width = 0;
        height = 0;
        sampleRate = 0;
        volume = 0;
        format = null;
        channelCount = 0;
        bitrate = 0;
        frameRate = 0;
        codecLevel = 0;
        startTime = 0;
        maxDuration = 20;
        maxSize = 20;
        endTime = 0;
        enabled = true;
        speed = 1;
        type = 0;
    }

    /**
     * videoInfo must not be null. The no-arg defaults are applied first, then values from the
     * stream. type is never assigned here, so it keeps Java's default 0, the same as the no-arg
     * constructor.
     */
    public EncodeParams(MediaInfo.VideoInfo videoInfo)
    {
        name = null;
        width = 0;
        height = 0;
        sampleRate = 0;
        volume = 0;
        format = null;
        channelCount = 0;
        bitrate = 0;
        frameRate = 0;
        codecLevel = 0;
        startTime = 0;
        maxDuration = 20;
        maxSize = 20;
        endTime = 0;
        enabled = true;
        speed = 1;

        setSampleRate(videoInfo.getVideoBitrate());
        setName(videoInfo.getVideoCodec());
        setVolume(videoInfo.getVideoFramerate());
        setWidth(videoInfo.getWidth());
        setHeight(videoInfo.getHeight());
        setFrameRate(videoInfo.getWidth());
        setCodecLevel(videoInfo.getHeight());
    }

    @Override
    public int getType()
    {
        return type;
    }

    public double getStartTime()
    {
        return startTime;
    }

    public double getEndTime()
    {
        return endTime;
    }

    public String getFormat()
    {
        return format;
    }

    public int getCodecLevel()
    {
        return codecLevel;
    }

    public int getFrameRate()
    {
        return frameRate;
    }

    public double getSpeed()
    {
        return speed;
    }

    public int getChannelCount()
    {
        return channelCount;
    }

    public int getBitrate()
    {
        return bitrate;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setSampleRate(int sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setStartTime(double startTime)
    {
        this.startTime = startTime;
    }

    public void setEndTime(double endTime)
    {
        this.endTime = endTime;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public void setVolume(double volume)
    {
        this.volume = volume;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setCodecLevel(int codecLevel)
    {
        this.codecLevel = codecLevel;
    }

    public void setFrameRate(int frameRate)
    {
        this.frameRate = frameRate;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setChannelCount(int channelCount)
    {
        this.channelCount = channelCount;
    }

    public void setBitrate(int bitrate)
    {
        this.bitrate = bitrate;
    }
}
