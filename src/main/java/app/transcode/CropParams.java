/*
 * Plain mutable holder with no logic. Each getter returns its field as last set, and no setter
 * validates or clamps its value. That means endTime can be below startTime, and audioMode can hold
 * any int. The CropView and TextView are stored by reference, so a CropParams keeps those views
 * reachable for as long as it lives.
 */
package app.transcode;

import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.crop.CropView;

/**
 * Same data as CropRegion plus the videoEnabled, audioEnabled and audioMode fields. audioMode
 * starts at 1 (1 removes the sound, 2 beeps). videoEnabled and audioEnabled start false, the views
 * start null and the times 0.0.
 */
public class CropParams
{
    private String name;
    private CropView crop;
    private TextView textView;
    private double startTime;
    private double endTime;
    private boolean videoEnabled;
    private boolean audioEnabled;
    private int audioMode;

    /**
     * videoEnabled and audioEnabled are not assigned here and keep Java's default false.
     */
    public CropParams()
    {
        name = null;
        crop = null;
        textView = null;
        startTime = 0.0;
        endTime = 0.0;
        audioMode = 1;
    }

    public int getAudioMode()
    {
        return audioMode;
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

    public boolean isAudioEnabled()
    {
        return audioEnabled;
    }

    public boolean isVideoEnabled()
    {
        return videoEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled)
    {
        this.audioEnabled = audioEnabled;
    }

    /**
     * Stored unchecked; values other than the two documented modes are kept as given.
     */
    public void setAudioMode(int audioMode)
    {
        this.audioMode = audioMode;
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

    public void setVideoEnabled(boolean videoEnabled)
    {
        this.videoEnabled = videoEnabled;
    }
}
