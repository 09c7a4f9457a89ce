package app.transcode;

import java.util.ArrayList;
import java.util.List;

/**
 * count, pitch and speed are null until set. voices starts as an empty list, but setVoices can
 * replace it with null or with a list shared with the caller.
 */
public class VoiceSettings
{
    private Integer count;
    private Double pitch;
    private Double speed;
    private List<VoiceInfo> voices;

    public VoiceSettings()
    {
        voices = new ArrayList<>();
    }

    public Integer getCount()
    {
        return count;
    }

    public Double getPitch()
    {
        return pitch;
    }

    public Double getSpeed()
    {
        return speed;
    }

    public List<VoiceInfo> getVoices()
    {
        return voices;
    }

    public void setCount(Integer count)
    {
        this.count = count;
    }

    public void setPitch(Double pitch)
    {
        this.pitch = pitch;
    }

    public void setSpeed(Double speed)
    {
        this.speed = speed;
    }

    public void setVoices(List<VoiceInfo> voices)
    {
        this.voices = voices;
    }
}
