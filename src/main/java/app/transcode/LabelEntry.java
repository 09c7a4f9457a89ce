/*
 * Wraps one String label as a TypedEntry. type is always 1 because nothing here changes it, and
 * label stays null until setLabel runs.
 */
package app.transcode;

import app.media.TypedEntry;

public class LabelEntry implements TypedEntry
{
    private int type;
    private String label;

    public LabelEntry()
    {
        type = 1;
        label = null;
    }

    @Override
    public int getType()
    {
        return type;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }
}
