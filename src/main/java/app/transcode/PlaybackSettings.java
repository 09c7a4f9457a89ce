package app.transcode;

import com.alibaba.fastjson.JSONObject;

import adapter.BaseListAdapter;

/**
 * MediaSource with playback options added. Both constructors start with autoStart true, count 1,
 * and everything else zero or false.
 */
public class PlaybackSettings extends MediaSource implements BaseListAdapter.AttemptCounter
{
    private int type;
    private boolean enabled;
    private boolean autoStart;
    private double speed;
    private long timestamp;
    private int count;

    public PlaybackSettings()
    {
        type = 0;
        enabled = false;
        autoStart = true;
        speed = 0;
        timestamp = 0;
        count = 1;
    }

    /**
     * The source fields come from jSONObject through the parent constructor. The playback options
     * here are not read from it.
     */
    public PlaybackSettings(JSONObject jSONObject)
    {
        super(jSONObject);
        type = 0;
        enabled = false;
        autoStart = true;
        speed = 0;
        timestamp = 0;
        count = 1;
    }

    @Override
    public int getType()
    {
        return type;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public double getSpeed()
    {
        return speed;
    }

    public int getCount()
    {
        return count;
    }

    public boolean isAutoStart()
    {
        return autoStart;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
