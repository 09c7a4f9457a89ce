package app.transcode;

import com.garrolix.media.MediaInfo;

import adapter.BaseListAdapter;

/**
 * Row model for a list adapter, and getType tells the adapter which row kind this is. Defaults are
 * 0 for numbers, null for strings and id, 1 for scale, and unselected.
 */
public class MediaConfig implements BaseListAdapter.AttemptCounter
{
    private Integer id;
    private String name;
    private int sequence;
    private String outputPath;
    private String videoCodec;
    private int width;
    private int height;
    private int frameCount;
    private int duration;
    private String audioCodec;
    private int sampleRate;
    private double volume;
    private double speed;
    private double scale;
    private int type;
    private String remark;
    private int status;
    private boolean selected;

    public MediaConfig()
    {
        id = null;
        name = null;
        sequence = 0;
        outputPath = null;
        videoCodec = null;
        width = 0;
        height = 0;
        frameCount = 0;
        duration = 0;
        audioCodec = null;
        sampleRate = 0;
        // volume and speed start at 0 while scale starts at 1, so reading code must not assume a
        // neutral 1 for all three.
        volume = 0;
        speed = 0;
        scale = 1;
        type = 0;
        remark = null;
        status = 0;
        selected = false;
    }

    /**
     * Every field is reset to the no-arg defaults before values are copied from the audio stream.
     * audioInfo must not be null.
     */
    public MediaConfig(Integer id, MediaInfo.AudioInfo audioInfo, int type)
    {
        this.id = null;
        name = null;
        sequence = 0;
        outputPath = null;
        videoCodec = null;
        width = 0;
        height = 0;
        frameCount = 0;
        duration = 0;
        audioCodec = null;
        sampleRate = 0;
        volume = 0;
        speed = 0;
        scale = 1;
        this.type = 0;
        remark = null;
        status = 0;
        selected = false;

        // id may be null. The caller's type replaces the default 0.
        setId(id);
        setSequence(audioInfo.getStreamIndex());
        setVideoCodec(audioInfo.getAudioCodec());
        setWidth(audioInfo.getBitDepth());
        setHeight(audioInfo.getChannelCount());
        setFrameCount(audioInfo.getAudioBitrate());
        setDuration(audioInfo.getAudioSamplerate());
        setAudioCodec(audioInfo.getChannelLayoutName());
        setSampleRate(audioInfo.getChannelLayout());
        setType(type);
    }

    @Override
    public int getType()
    {
        return type;
    }

    public int getFrameCount()
    {
        return frameCount;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    public String getVideoCodec()
    {
        return videoCodec;
    }

    public double getSpeed()
    {
        return speed;
    }

    public double getVolume()
    {
        return volume;
    }

    public String getOutputPath()
    {
        return outputPath;
    }

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getDuration()
    {
        return duration;
    }

    public int getSequence()
    {
        return sequence;
    }

    public String getRemark()
    {
        return remark;
    }

    public int getStatus()
    {
        return status;
    }

    public double getScale()
    {
        return scale;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setFrameCount(int frameCount)
    {
        this.frameCount = frameCount;
    }

    public void setSampleRate(int sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public void setAudioCodec(String audioCodec)
    {
        this.audioCodec = audioCodec;
    }

    public void setVideoCodec(String videoCodec)
    {
        this.videoCodec = videoCodec;
    }

    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    public void setVolume(double volume)
    {
        this.volume = volume;
    }

    public void setOutputPath(String outputPath)
    {
        this.outputPath = outputPath;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setScale(double scale)
    {
        this.scale = scale;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
