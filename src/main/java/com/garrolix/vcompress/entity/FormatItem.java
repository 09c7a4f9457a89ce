package com.garrolix.vcompress.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * A codec or sample-rate entry offered for one container format ("format" is the extension, e.g.
 * "mp4"; "name" the codec name). type tells the lists apart: 1 video codecs, 2 audio codecs,
 * 3 sample rates.
 */
public class FormatItem
{
    private Integer id;
    private String format;
    private String name;
    private Integer type;

    public FormatItem()
    {
    }

    public FormatItem(JSONObject jsonObject, int type)
    {
        this.format = jsonObject.getString("format");
        this.name = jsonObject.getString("name");
        this.type = type;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Integer getType()
    {
        return type;
    }

    public void setType(Integer type)
    {
        this.type = type;
    }
}
