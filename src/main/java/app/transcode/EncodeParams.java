/*
 * Mutable per-clip settings with no logic of its own. The no-arg constructor sets the defaults.
 * The MediaInfo.VideoInfo constructor repeats those defaults, then copies the source stream's
 * codec, bitrate, frame rate and size, and uses that size as the display size too. Setters store
 * values without checks. getType satisfies BaseListAdapter.AttemptCounter and returns whatever
 * setType last stored.
 */
package app.transcode;

import com.garrolix.media.MediaInfo;

import adapter.BaseListAdapter;

/**
 * One clip of the video merge list: its file, position and display size in the output, delay,
 * duration and audio settings. Defaults are volume 1, audioEnabled true, maxDuration and maxSize
 * 20, and delay and duration 0. Other numbers start at 0 and strings at null.
 */
public class EncodeParams implements BaseListAdapter.AttemptCounter
{
    private String videoCodec;
    private int width;
    private int height;
    private int videoBitrate;
    private double frameRate;
    private String filePath;
    private int x;
    private int y;
    private int displayWidth;
    private int displayHeight;
    private double delay;
    private double maxDuration;
    private double maxSize;
    private double duration;
    private boolean audioEnabled;
    private double volume;
    private int type;

    public EncodeParams()
    {
        videoCodec = null;
        width = 0;
        height = 0;
        videoBitrate = 0;
        frameRate = 0;
        filePath = null;
        x = 0;
        y = 0;
        displayWidth = 0;
        displayHeight = 0;
        delay = 0;
        maxDuration = 20;
        maxSize = 20;
        duration = 0;
        audioEnabled = true;
        volume = 1;
        type = 0;
    }

    /**
     * videoInfo must not be null. type is not assigned here, so it keeps Java's default 0, the
     * same as in the no-arg constructor.
     */
    public EncodeParams(MediaInfo.VideoInfo videoInfo)
    {
        videoCodec = null;
        width = 0;
        height = 0;
        videoBitrate = 0;
        frameRate = 0;
        filePath = null;
        x = 0;
        y = 0;
        displayWidth = 0;
        displayHeight = 0;
        delay = 0;
        maxDuration = 20;
        maxSize = 20;
        duration = 0;
        audioEnabled = true;
        volume = 1;

        // The copies run after the defaults, so every field listed below ends up with the source
        // stream's value rather than the default.
        setVideoBitrate(videoInfo.getVideoBitrate());
        setVideoCodec(videoInfo.getVideoCodec());
        setFrameRate(videoInfo.getVideoFramerate());
        setWidth(videoInfo.getWidth());
        setHeight(videoInfo.getHeight());
        // Display size starts equal to the source size, so a clip added without resizing is shown
        // at its own size. For example, a 1280x720 source begins with displayWidth 1280 and
        // displayHeight 720.
        setDisplayWidth(videoInfo.getWidth());
        setDisplayHeight(videoInfo.getHeight());
    }

    /**
     * Returns the row kind from setType, 0 unless changed.
     */
    @Override
    public int getType()
    {
        return type;
    }

    public double getDelay()
    {
        return delay;
    }

    public double getDuration()
    {
        return duration;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public int getDisplayHeight()
    {
        return displayHeight;
    }

    public int getDisplayWidth()
    {
        return displayWidth;
    }

    public double getVolume()
    {
        return volume;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public boolean isAudioEnabled()
    {
        return audioEnabled;
    }

    public void setVideoBitrate(int videoBitrate)
    {
        this.videoBitrate = videoBitrate;
    }

    public void setVideoCodec(String videoCodec)
    {
        this.videoCodec = videoCodec;
    }

    public void setDelay(double delay)
    {
        this.delay = delay;
    }

    public void setDuration(double duration)
    {
        this.duration = duration;
    }

    public void setAudioEnabled(boolean audioEnabled)
    {
        this.audioEnabled = audioEnabled;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public void setFrameRate(double frameRate)
    {
        this.frameRate = frameRate;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setDisplayHeight(int displayHeight)
    {
        this.displayHeight = displayHeight;
    }

    public void setDisplayWidth(int displayWidth)
    {
        this.displayWidth = displayWidth;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * No range check; 1 is the default, and any double, including 0 or a negative value, is
     * stored.
     */
    public void setVolume(double volume)
    {
        this.volume = volume;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public void setY(int y)
    {
        this.y = y;
    }
}
