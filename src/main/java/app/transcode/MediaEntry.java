package app.transcode;

import app.media.TypedEntry;

import com.garrolix.media.FontInfo;

/**
 * Entry of type 1 wrapping one FontInfo. font is null and the entry is unselected until the
 * setters run.
 */
public class MediaEntry implements TypedEntry
{
    private int type;
    private FontInfo font;
    private boolean selected;

    public MediaEntry()
    {
        type = 1;
        font = null;
        selected = false;
    }

    @Override
    public int getType()
    {
        return type;
    }

    public FontInfo getFont()
    {
        return font;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setFont(FontInfo font)
    {
        this.font = font;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
