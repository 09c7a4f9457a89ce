package app.transcode;

import java.util.ArrayList;
import java.util.List;

/**
 * The STT config. The limits and scorePerMinute are boxed and stay null until set. engines
 * starts empty and has no setter. getEngines returns the live list, so callers add to it in place.
 */
public class TimelineSegment
{
    private Integer maxBytes;
    private Integer maxMinutes;
    private Double scorePerMinute;
    private List<EngineInfo> engines;

    public TimelineSegment()
    {
        engines = new ArrayList<>();
    }

    public Integer getMaxBytes()
    {
        return maxBytes;
    }

    public Integer getMaxMinutes()
    {
        return maxMinutes;
    }

    public Double getScorePerMinute()
    {
        return scorePerMinute;
    }

    public List<EngineInfo> getEngines()
    {
        return engines;
    }

    public void setMaxBytes(Integer maxBytes)
    {
        this.maxBytes = maxBytes;
    }

    public void setMaxMinutes(Integer maxMinutes)
    {
        this.maxMinutes = maxMinutes;
    }

    public void setScorePerMinute(Double scorePerMinute)
    {
        this.scorePerMinute = scorePerMinute;
    }
}
