/*
 * Mutable audio row built either empty or from a MediaInfo.AudioInfo. The AudioInfo constructor
 * first resets every field to the same defaults as the no-arg one. It then copies the stream index
 * into sequence, along with codec, bit depth, channel count, bitrate, sample rate and channel
 * layout. Last, it applies the id and type it was given. filePath, fileName, format, duration,
 * delay, volume, trackCount and selection do not come from AudioInfo here and keep their defaults
 * until callers set them.
 */
package app.transcode;

import com.garrolix.media.MediaInfo;

import adapter.BaseListAdapter;

/**
 * One audio track row (audio remove, audio mix, audio tracks): the stream's file and properties,
 * and its delay, duration and volume in a mix. getType tells the adapter which row kind this is.
 * Defaults are 0 for numbers, null for strings and id, 1 for volume, and unselected.
 */
public class MediaConfig implements BaseListAdapter.AttemptCounter
{
    /**
     * Boxed so it can hold null; null is both the default and whatever a caller passes to setId.
     */
    private Integer id;
    private String filePath;
    private int sequence;
    private String format;
    private String codec;
    private int bitDepth;
    private int channelCount;
    private int bitrate;
    private int sampleRate;
    private String channelLayoutName;
    private int channelLayout;
    private double duration;
    private double delay;
    private double volume;
    private int type;
    private String fileName;
    private int trackCount;
    private boolean selected;

    public MediaConfig()
    {
        id = null;
        filePath = null;
        sequence = 0;
        format = null;
        codec = null;
        bitDepth = 0;
        channelCount = 0;
        bitrate = 0;
        sampleRate = 0;
        channelLayoutName = null;
        channelLayout = 0;
        // duration and delay start at 0 while volume starts at 1, so reading code must not assume a
        // neutral 1 for all three.
        duration = 0;
        delay = 0;
        volume = 1;
        type = 0;
        fileName = null;
        trackCount = 0;
        selected = false;
    }

    /**
     * audioInfo must not be null. A null id is stored as null.
     */
    public MediaConfig(Integer id, MediaInfo.AudioInfo audioInfo, int type)
    {
        // Every field is reset first, so later setters overwrite defaults rather than
        // uninitialised values.
        this.id = null;
        filePath = null;
        sequence = 0;
        format = null;
        codec = null;
        bitDepth = 0;
        channelCount = 0;
        bitrate = 0;
        sampleRate = 0;
        channelLayoutName = null;
        channelLayout = 0;
        duration = 0;
        delay = 0;
        volume = 1;
        this.type = 0;
        fileName = null;
        trackCount = 0;
        selected = false;

        setId(id);
        // sequence takes the stream index as AudioInfo reports it.
        setSequence(audioInfo.getStreamIndex());
        setCodec(audioInfo.getAudioCodec());
        setBitDepth(audioInfo.getBitDepth());
        setChannelCount(audioInfo.getChannelCount());
        setBitrate(audioInfo.getAudioBitrate());
        setSampleRate(audioInfo.getAudioSamplerate());
        setChannelLayoutName(audioInfo.getChannelLayoutName());
        setChannelLayout(audioInfo.getChannelLayout());
        // Applied last, so the row kind passed in replaces the default 0 set above.
        setType(type);
    }

    @Override
    public int getType()
    {
        return type;
    }

    public int getBitrate()
    {
        return bitrate;
    }

    public int getChannelLayout()
    {
        return channelLayout;
    }

    public String getCodec()
    {
        return codec;
    }

    public double getDelay()
    {
        return delay;
    }

    public double getDuration()
    {
        return duration;
    }

    public String getFormat()
    {
        return format;
    }

    /**
     * May return null, so callers that unbox the id must check it first.
     */
    public Integer getId()
    {
        return id;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    public int getSequence()
    {
        return sequence;
    }

    public String getFileName()
    {
        return fileName;
    }

    public int getTrackCount()
    {
        return trackCount;
    }

    /**
     * 1 unless changed by setVolume.
     */
    public double getVolume()
    {
        return volume;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setBitrate(int bitrate)
    {
        this.bitrate = bitrate;
    }

    public void setChannelLayout(int channelLayout)
    {
        this.channelLayout = channelLayout;
    }

    public void setChannelLayoutName(String channelLayoutName)
    {
        this.channelLayoutName = channelLayoutName;
    }

    public void setCodec(String codec)
    {
        this.codec = codec;
    }

    /**
     * Stored unchecked, like every setter here.
     */
    public void setDelay(double delay)
    {
        this.delay = delay;
    }

    public void setDuration(double duration)
    {
        this.duration = duration;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public void setSampleRate(int sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public void setChannelCount(int channelCount)
    {
        this.channelCount = channelCount;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setTrackCount(int trackCount)
    {
        this.trackCount = trackCount;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * No range check; any double, including 0 or a negative value, is kept.
     */
    public void setVolume(double volume)
    {
        this.volume = volume;
    }

    public void setBitDepth(int bitDepth)
    {
        this.bitDepth = bitDepth;
    }

    /**
     * Only this setter changes the flag; neither constructor turns it on.
     */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
