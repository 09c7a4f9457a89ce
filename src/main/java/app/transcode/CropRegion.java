package app.transcode;

import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.crop.CropView;

/**
 * Pairs a CropView and a TextView with a start and end time in seconds. Both views are null and
 * both times 0.0 until the setters run.
 */
public class CropRegion
{
    private String name;
    private CropView crop;
    private TextView textView;
    private double startTime;
    private double endTime;

    public CropRegion()
    {
        name = null;
        crop = null;
        textView = null;
        startTime = 0.0;
        endTime = 0.0;
    }

    public CropView getCrop()
    {
        return crop;
    }

    public double getEndTime()
    {
        return endTime;
    }

    public TextView getTextView()
    {
        return textView;
    }

    public String getName()
    {
        return name;
    }

    public double getStartTime()
    {
        return startTime;
    }

    public void setCrop(CropView crop)
    {
        this.crop = crop;
    }

    public void setEndTime(double endTime)
    {
        this.endTime = endTime;
    }

    public void setTextView(TextView textView)
    {
        this.textView = textView;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setStartTime(double startTime)
    {
        this.startTime = startTime;
    }
}
