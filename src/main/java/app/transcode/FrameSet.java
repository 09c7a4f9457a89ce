package app.transcode;

import java.util.ArrayList;
import java.util.List;

/**
 * progress starts at 0.0 and frameIndexes starts empty. The list has no setter and getFrameIndexes
 * returns it live, so indexes are added in place.
 */
public class FrameSet
{
    private String name;
    private double progress;
    private List<Integer> frameIndexes;

    public FrameSet()
    {
        name = null;
        progress = 0.0;
        frameIndexes = new ArrayList<>();
    }

    /**
     * name ends up as the given value, even when that value is null.
     */
    public FrameSet(String name)
    {
        this.name = null;
        progress = 0.0;
        frameIndexes = new ArrayList<>();
        this.name = name;
    }

    public double getProgress()
    {
        return progress;
    }

    public String getName()
    {
        return name;
    }

    public List<Integer> getFrameIndexes()
    {
        return frameIndexes;
    }

    public void setProgress(double progress)
    {
        this.progress = progress;
    }
}
