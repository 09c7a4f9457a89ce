package app.transcode;

import java.util.ArrayList;
import java.util.List;

/**
 * maxCharCount, scorePerChar and scorePerCharAdvanced are null until set. voices starts as an
 * empty list, but setVoices can replace it with null or with a list shared with the caller.
 */
public class VoiceSettings
{
    private Integer maxCharCount;
    private Double scorePerChar;
    private Double scorePerCharAdvanced;
    private List<VoiceInfo> voices;

    public VoiceSettings()
    {
        voices = new ArrayList<>();
    }

    public Integer getMaxCharCount()
    {
        return maxCharCount;
    }

    public Double getScorePerChar()
    {
        return scorePerChar;
    }

    public Double getScorePerCharAdvanced()
    {
        return scorePerCharAdvanced;
    }

    public List<VoiceInfo> getVoices()
    {
        return voices;
    }

    public void setMaxCharCount(Integer maxCharCount)
    {
        this.maxCharCount = maxCharCount;
    }

    public void setScorePerChar(Double scorePerChar)
    {
        this.scorePerChar = scorePerChar;
    }

    public void setScorePerCharAdvanced(Double scorePerCharAdvanced)
    {
        this.scorePerCharAdvanced = scorePerCharAdvanced;
    }

    public void setVoices(List<VoiceInfo> voices)
    {
        this.voices = voices;
    }
}
