/*
 * Describes one output format, pairing a container extension and display names with video and
 * audio encoding settings. It is built either empty or from a fastjson JSONObject whose snake_case
 * keys map onto the setters. Two helpers turn values into display text through Android string
 * resources: getChannelLayoutString maps a channel layout number to a label, and formatInfo joins
 * the upper-cased extension with the first resolution name.
 */
package com.garrolix.vcompress.entity;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.vcompress.kit.R;

import utils.StringUtils;

public class Format
{
    private int id = 0;
    private String name = null;
    private String extension = null;
    private String resolutionName1 = null;
    private String resolutionName2 = null;

    private String videoCodec = null;
    private String audioCodec = null;
    private int width = 0;
    private int height = 0;
    /**
     * Frame rate is the only fractional setting and is read with getDoubleValue; bitrates,
     * channels and sample rate are ints.
     */
    private double videoFramerate = 0;
    private int videoBitrate = 0;
    private int audioChannels = 0;
    private int audioBitrate = 0;
    private int audioSamplerate = 0;
    /**
     * fixed and preset come from the JSON booleans of the same names; updated is never read from
     * JSON and stays 0 unless setUpdated is called.
     */
    private boolean fixed = false;
    private boolean preset = false;
    private long updated = 0;

    public Format()
    {

    }

    /**
     * fastjson's getIntValue, getDoubleValue and getBooleanValue give 0, 0.0 or false for a
     * missing key, while getString gives null, so a sparse object leaves name and codec fields
     * null; formatInfo needs extension and resolution_name1 to be present.
     */
    public Format(JSONObject jsonObject)
    {
        setId(jsonObject.getIntValue("id"));
        setName(jsonObject.getString("name"));
        setExtension(jsonObject.getString("extension"));
        setResolutionName1(jsonObject.getString("resolution_name1"));
        setResolutionName2(jsonObject.getString("resolution_name2"));

        setVideoCodec(jsonObject.getString("video_codec"));
        setAudioCodec(jsonObject.getString("audio_codec"));
        setWidth(jsonObject.getIntValue("width"));
        setHeight(jsonObject.getIntValue("height"));
        setVideoFramerate(jsonObject.getDoubleValue("video_framerate"));
        setVideoBitrate(jsonObject.getIntValue("video_bitrate"));
        setAudioChannels(jsonObject.getIntValue("audio_channels"));
        setAudioBitrate(jsonObject.getIntValue("audio_bitrate"));
        // The JSON key is audio_sample_rate, which has an extra underscore compared with the field
        // name.
        setAudioSamplerate(jsonObject.getIntValue("audio_sample_rate"));

        setFixed(jsonObject.getBooleanValue("fixed"));
        setPreset(jsonObject.getBooleanValue("preset"));
    }

    /**
     * Starts from the R.string.wz text and replaces it only for layout values 0, 1, 2, 4, 6 and 8;
     * any other value, such as 3 or a negative number, returns that fallback. Value 0 is the only
     * one wrapped in angle brackets, and it reuses the R.string.xttj text that formatInfo puts in
     * place of recommend.
     */
    public static String getChannelLayoutString(Context context, int channelLayout)
    {
        String channelLayoutStr = context.getString(R.string.wz);
        switch (channelLayout)
        {
            case 0:
                channelLayoutStr = "<" + context.getString(R.string.xttj) + ">";
                break;
            case 1:
                channelLayoutStr = context.getString(R.string.dsd);
                break;
            case 2:
                channelLayoutStr = context.getString(R.string.lts);
                break;
            case 4:
                channelLayoutStr = context.getString(R.string.sshr);
                break;
            case 6:
                channelLayoutStr = context.getString(R.string.wdysd);
                break;
            case 8:
                channelLayoutStr = context.getString(R.string.qdysd);
                break;
        }

        return channelLayoutStr;
    }

    public String formatInfo(Context context)
    {
        // Trims resolutionName1 and replaces every occurrence of the word recommend,
        // case-sensitively, with the R.string.xttj text; both resolutionName1 and extension must
        // be non-null, or a NullPointerException is thrown.
        String str = resolutionName1.trim();
        str = str.replace("recommend", context.getString(R.string.xttj));
        // The upper-cased extension and the edited name fill the two %s slots in that order, so an
        // extension of mp4 shows as MP4; toUpperCase uses the default locale.
        return StringUtils.format("%s - %s",
                extension.toUpperCase(),
                str
        );
    }

    public int getAudioBitrate()
    {
        return audioBitrate;
    }

    public int getAudioChannels()
    {
        return audioChannels;
    }

    public String getAudioCodec()
    {
        return audioCodec;
    }

    public int getAudioSamplerate()
    {
        return audioSamplerate;
    }

    public String getExtension()
    {
        return extension;
    }

    public int getHeight()
    {
        return height;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getResolutionName1()
    {
        return resolutionName1;
    }

    public String getResolutionName2()
    {
        return resolutionName2;
    }

    public long getUpdated()
    {
        return updated;
    }

    public int getVideoBitrate()
    {
        return videoBitrate;
    }

    public String getVideoCodec()
    {
        return videoCodec;
    }

    public double getVideoFramerate()
    {
        return videoFramerate;
    }

    public int getWidth()
    {
        return width;
    }

    public boolean isFixed()
    {
        return fixed;
    }

    public boolean isPreset()
    {
        return preset;
    }

    public void setAudioBitrate(int audioBitrate)
    {
        this.audioBitrate = audioBitrate;
    }

    public void setAudioChannels(int audioChannels)
    {
        this.audioChannels = audioChannels;
    }

    public void setAudioCodec(String audioCodec)
    {
        this.audioCodec = audioCodec;
    }

    public void setAudioSamplerate(int audioSamplerate)
    {
        this.audioSamplerate = audioSamplerate;
    }

    public void setExtension(String extension)
    {
        this.extension = extension;
    }

    public void setFixed(boolean fixed)
    {
        this.fixed = fixed;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPreset(boolean preset)
    {
        this.preset = preset;
    }

    public void setResolutionName1(String resolutionName1)
    {
        this.resolutionName1 = resolutionName1;
    }

    public void setResolutionName2(String resolutionName2)
    {
        this.resolutionName2 = resolutionName2;
    }

    public void setUpdated(long updated)
    {
        this.updated = updated;
    }

    public void setVideoBitrate(int videoBitrate)
    {
        this.videoBitrate = videoBitrate;
    }

    public void setVideoCodec(String videoCodec)
    {
        this.videoCodec = videoCodec;
    }

    public void setVideoFramerate(double videoFramerate)
    {
        this.videoFramerate = videoFramerate;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }
}
