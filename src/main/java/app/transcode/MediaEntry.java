package app.transcode;

import app.media.TypedEntry;

import com.garrolix.media.FontInfo;

/**
 * Entry of type 1 wrapping one FontInfo. media is null and the entry is unselected until the
 * setters run.
 */
public class MediaEntry implements TypedEntry
{
    private int type;
    private FontInfo media;
    private boolean selected;

    public MediaEntry()
    {
        type = 1;
        media = null;
        selected = false;
    }

    @Override
    public int getType()
    {
        return type;
    }

    public FontInfo getMedia()
    {
        return media;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setMedia(FontInfo media)
    {
        this.media = media;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
