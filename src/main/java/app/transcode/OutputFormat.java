package app.transcode;

import com.garrolix.vcompress.entity.Format;

import adapter.BaseListAdapter;

/**
 * Format usable as a list row. The recommended and selected flags are this row's own state,
 * separate from Format's preset and fixed values.
 */
public class OutputFormat extends Format implements BaseListAdapter.AttemptCounter
{
    private boolean recommended;
    private boolean selected;
    private int type;

    public OutputFormat()
    {
        recommended = false;
        selected = false;
        type = 0;
    }

    /**
     * format must not be null. Its properties are copied through Format's own setters. The flags
     * read by isRecommended and isSelected stay false afterwards; only setRecommended and
     * setSelected change them.
     */
    public OutputFormat(Format format)
    {
        recommended = false;
        selected = false;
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

    public boolean isRecommended()
    {
        return recommended;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setRecommended(boolean recommended)
    {
        this.recommended = recommended;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
