package app.transcode;

import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.crop.CropView;

/**
 * Same data as CropRegion plus the enabled, visible and type fields. type starts at 1. enabled and
 * visible start false, the views start null and the coordinates 0.0. getType here overrides
 * nothing.
 */
public class CropParams
{
    private String name;
    private CropView crop;
    private TextView textView;
    private double x;
    private double y;
    private boolean enabled;
    private boolean visible;
    private int type;

    public CropParams()
    {
        name = null;
        crop = null;
        textView = null;
        x = 0.0;
        y = 0.0;
        type = 1;
    }

    public int getType()
    {
        return type;
    }

    public CropView getCrop()
    {
        return crop;
    }

    public double getY()
    {
        return y;
    }

    public TextView getTextView()
    {
        return textView;
    }

    public String getName()
    {
        return name;
    }

    public double getX()
    {
        return x;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setCrop(CropView crop)
    {
        this.crop = crop;
    }

    public void setY(double y)
    {
        this.y = y;
    }

    public void setTextView(TextView textView)
    {
        this.textView = textView;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setX(double x)
    {
        this.x = x;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
