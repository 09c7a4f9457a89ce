package app.transcode;

import com.garrolix.vcompress.entity.Format;

import adapter.BaseListAdapter;

/**
 * Format usable as a list row. The preset and fixed flags here are this class's own fields,
 * separate from Format's values of the same names.
 */
public class OutputFormat extends Format implements BaseListAdapter.AttemptCounter
{
    private boolean preset;
    private boolean fixed;
    private int type;

    public OutputFormat()
    {
        preset = false;
        fixed = false;
        type = 0;
    }

    /**
     * format must not be null. Its properties are copied through Format's own setters. The flags
     * read by isPreset2 and isFixed2 stay false afterwards; only setPreset2 and setFixed2 change
     * them.
     */
    public OutputFormat(Format format)
    {
        preset = false;
        fixed = false;
        type = 0;

        setId(format.getId());
        setName(format.getName());
        setExtension(format.getExtension());
        setResolutionName1(format.getResolutionName1());
        setResolutionName2(format.getResolutionName2());
        setVideoCodec(format.getVideoCodec());
        setAudioCodec(format.getAudioCodec());
        setWidth(format.getWidth());
        setHeight(format.getHeight());
        setVideoFramerate(format.getVideoFramerate());
        setVideoBitrate(format.getVideoBitrate());
        setAudioChannels(format.getAudioChannels());
        setAudioBitrate(format.getAudioBitrate());
        setAudioSamplerate(format.getAudioSamplerate());
        setPreset(format.isPreset());
        setFixed(format.isFixed());
        setUpdated(format.getUpdated());
    }

    @Override
    public int getType()
    {
        return type;
    }

    public boolean isPreset2()
    {
        return preset;
    }

    public boolean isFixed2()
    {
        return fixed;
    }

    public void setPreset2(boolean preset)
    {
        this.preset = preset;
    }

    public void setFixed2(boolean fixed)
    {
        this.fixed = fixed;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
