/*
 * Filled from a fastjson JSONObject. Some keys match the field names, while others are short
 * forms: vcodec, vbit and vframe for the video codec, bitrate and frame rate; acodec, asample and
 * abit for the audio codec, sample rate and bitrate; and channels for the audio channel count.
 * Every field except expired is a boxed type, so a missing key leaves it null and its getter
 * returns null. Callers must check before unboxing.
 */
package app.transcode;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

public class MediaMetadata
{
    private Long id;
    private Long taskId;
    private Long accountId;
    private String path;
    private Long fileSize;
    private String videoCodec;
    private Integer width;
    private Integer height;
    private Integer videoBitrate;
    private Double videoFrameRate;
    private String audioCodec;
    private Integer audioSampleRate;
    private Integer audioBitrate;
    private Integer audioChannels;
    private Integer videoCount;
    private Integer audioCount;
    private Double duration;
    /**
     * The one primitive field, so it always holds true or false.
     */
    private boolean expired;
    private Date updated;
    private Date created;

    public MediaMetadata()
    {
    }

    /**
     * jSONObject must not be null, and it must contain a non-null "expired" value.
     */
    public MediaMetadata(JSONObject jSONObject)
    {
        id = jSONObject.getLong("id");
        taskId = jSONObject.getLong("taskId");
        accountId = jSONObject.getLong("accountId");
        path = jSONObject.getString("path");
        fileSize = jSONObject.getLong("fileSize");
        // Fields are read from the JSON key names shown here, not from the field names.
        videoCodec = jSONObject.getString("vcodec");
        width = jSONObject.getInteger("width");
        height = jSONObject.getInteger("height");
        videoBitrate = jSONObject.getInteger("vbit");
        videoFrameRate = jSONObject.getDouble("vframe");
        audioCodec = jSONObject.getString("acodec");
        audioSampleRate = jSONObject.getInteger("asample");
        audioBitrate = jSONObject.getInteger("abit");
        audioChannels = jSONObject.getInteger("channels");
        videoCount = jSONObject.getInteger("videoCount");
        audioCount = jSONObject.getInteger("audioCount");
        duration = jSONObject.getDouble("duration");
        // getBoolean returns a Boolean, which is unboxed into the primitive field. A missing or
        // null "expired" value therefore throws NullPointerException.
        expired = jSONObject.getBoolean("expired");
        updated = jSONObject.getDate("updated");
        created = jSONObject.getDate("created");
    }

    public Integer getAudioBitrate()
    {
        return audioBitrate;
    }

    public String getAudioCodec()
    {
        return audioCodec;
    }

    public Integer getAudioSampleRate()
    {
        return audioSampleRate;
    }

    public Integer getAudioChannels()
    {
        return audioChannels;
    }

    public Date getCreated()
    {
        return created;
    }

    /**
     * May be null when the source JSON had no duration.
     */
    public Double getDuration()
    {
        return duration;
    }

    public Long getFileSize()
    {
        return fileSize;
    }

    public Integer getHeight()
    {
        return height;
    }

    public String getPath()
    {
        return path;
    }

    public Integer getVideoBitrate()
    {
        return videoBitrate;
    }

    public String getVideoCodec()
    {
        return videoCodec;
    }

    public Double getVideoFrameRate()
    {
        return videoFrameRate;
    }

    public Integer getWidth()
    {
        return width;
    }

    /**
     * Always returns a definite true or false, since the field is primitive.
     */
    public boolean isExpired()
    {
        return expired;
    }
}
