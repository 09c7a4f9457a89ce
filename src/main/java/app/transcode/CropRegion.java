package app.transcode;

import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.crop.CropView;

/**
 * Pairs a CropView and a TextView with an x/y position. Both views are null and both coordinates
 * 0.0 until the setters run.
 */
public class CropRegion
{
    private String name;
    private CropView crop;
    private TextView textView;
    private double x;
    private double y;

    public CropRegion()
    {
        name = null;
        crop = null;
        textView = null;
        x = 0.0;
        y = 0.0;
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
}
