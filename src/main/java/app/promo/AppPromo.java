/*
 * Holds one promotional entry read from a fastjson object and exposed through plain getters and
 * setters. It always reports item type 1 through the TypedEntry contract. The separate type field
 * keeps whatever number the JSON carried.
 */
package app.promo;

import com.alibaba.fastjson.JSONObject;

import app.media.TypedEntry;

public class AppPromo implements TypedEntry
{
    /**
     * Stays 0 when the no-argument constructor is used, and also when the JSON lacks a "type" key,
     * because getIntValue yields 0 for a missing key.
     */
    private int type = 0;
    private String title = null;
    private String info = null;
    private String iconUrl = null;
    private String bgUrl = null;
    private String bgColor = null;
    private String pkgName = null;
    private String linkUrl = null;

    public AppPromo()
    {
    }

    /**
     * Reads each key through its setter. A missing string key leaves that field null rather than
     * empty.
     */
    public AppPromo(JSONObject jsonObject)
    {
        setType(jsonObject.getIntValue("type"));
        setTitle(jsonObject.getString("title"));
        setInfo(jsonObject.getString("info"));
        setIconUrl(jsonObject.getString("iconUrl"));
        setBgColor(jsonObject.getString("bgColor"));
        setBgUrl(jsonObject.getString("bgUrl"));
        setPkgName(jsonObject.getString("pkgName"));
        setLinkUrl(jsonObject.getString("linkUrl"));
    }

    /**
     * The result is fixed at 1 for every instance, whatever the parsed type field holds.
     */
    @Override
    public int getItemType()
    {
        return 1;
    }

    public String getBgColor()
    {
        return bgColor;
    }

    public String getBgUrl()
    {
        return bgUrl;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public String getInfo()
    {
        return info;
    }

    public String getLinkUrl()
    {
        return linkUrl;
    }

    public String getPkgName()
    {
        return pkgName;
    }

    public String getTitle()
    {
        return title;
    }

    public int getType()
    {
        return type;
    }

    public void setBgColor(String bgColor)
    {
        this.bgColor = bgColor;
    }

    public void setBgUrl(String bgUrl)
    {
        this.bgUrl = bgUrl;
    }

    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }

    public void setLinkUrl(String linkUrl)
    {
        this.linkUrl = linkUrl;
    }

    public void setPkgName(String pkgName)
    {
        this.pkgName = pkgName;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
