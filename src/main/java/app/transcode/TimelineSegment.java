package app.transcode;

import java.util.ArrayList;
import java.util.List;

/**
 * The times and duration are boxed and stay null until set. items starts empty and has no setter.
 * getItems returns the live list, so callers add to it in place.
 */
public class TimelineSegment
{
    private Integer startTime;
    private Integer endTime;
    private Double duration;
    private List<EngineInfo> items;

    public TimelineSegment()
    {
        items = new ArrayList<>();
    }

    public Integer getStartTime()
    {
        return startTime;
    }

    public Integer getEndTime()
    {
        return endTime;
    }

    public Double getDuration()
    {
        return duration;
    }

    public List<EngineInfo> getItems()
    {
        return items;
    }

    public void setStartTime(Integer startTime)
    {
        this.startTime = startTime;
    }

    public void setEndTime(Integer endTime)
    {
        this.endTime = endTime;
    }

    public void setDuration(Double duration)
    {
        this.duration = duration;
    }
}
