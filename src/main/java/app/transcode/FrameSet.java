package app.transcode;

import java.util.ArrayList;
import java.util.List;

/**
 * One file in CAudioRemoveActivity: its path, its duration in seconds and the stream indexes it
 * keeps. duration starts at 0.0 and streamIndexes starts empty. The list has no setter and
 * getStreamIndexes returns it live, so indexes are added in place.
 */
public class FrameSet
{
    private String filePath;
    private double duration;
    private List<Integer> streamIndexes;

    public FrameSet()
    {
        filePath = null;
        duration = 0.0;
        streamIndexes = new ArrayList<>();
    }

    /**
     * filePath ends up as the given value, even when that value is null.
     */
    public FrameSet(String filePath)
    {
        this.filePath = null;
        duration = 0.0;
        streamIndexes = new ArrayList<>();
        this.filePath = filePath;
    }

    public double getDuration()
    {
        return duration;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public List<Integer> getStreamIndexes()
    {
        return streamIndexes;
    }

    public void setDuration(double duration)
    {
        this.duration = duration;
    }
}
